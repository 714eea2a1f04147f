// Stand-in for the maker's Jersey commons (not to be had): un-gzips a body that is gzip data (seen by its magic
// bytes, so a body that another interceptor already decoded passes unchanged).
package com.cyderex.commons.jersey;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

public class GzipReaderInterceptor implements ReaderInterceptor {

	@Override
	public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
		InputStream in = new BufferedInputStream(context.getInputStream());
		in.mark(2);
		boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
		in.reset();
		context.setInputStream(gzip ? new GZIPInputStream(in) : in);
		return context.proceed();
	}
}
