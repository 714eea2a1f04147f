// Stand-in for the maker's Jersey commons (not to be had): un-gzips a body sent with "Content-Encoding: gzip".
package com.cyderex.commons.jersey;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

public class GzipReaderInterceptor implements ReaderInterceptor {

	@Override
	public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException {
		if ("gzip".equalsIgnoreCase(context.getHeaders().getFirst(HttpHeaders.CONTENT_ENCODING))) {
			context.getHeaders().remove(HttpHeaders.CONTENT_ENCODING);
			context.setInputStream(new GZIPInputStream(context.getInputStream()));
		}
		return context.proceed();
	}
}
