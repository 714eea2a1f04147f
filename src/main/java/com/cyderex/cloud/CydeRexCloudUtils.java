/*
 * Formats upload progress text and looks up the domain and its applications through the client.
 * Progress combines sizes shown in GB, MB or KB with one truncated decimal, a rate from elapsed
 * wall-clock time, and the estimated seconds remaining. Application lookups wrap each result
 * together with its client and domain.
 */
package com.cyderex.cloud;

import com.google.common.collect.Lists;
import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.ApplicationAllocation;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.CydeRexCloudClient;

import java.util.Collections;
import java.util.List;

public final class CydeRexCloudUtils {
	private static final long ONE_KB = 1024;
	private static final long ONE_MB = ONE_KB * ONE_KB;
	private static final long ONE_GB = ONE_KB * ONE_MB;
	
	private CydeRexCloudUtils() {}
	
	static String byteCountToDisplaySize(long count) {
		// Integer division picks the largest unit the count fills at least once, so 1536 bytes
		// falls to the KB branch and gives "1.5 KB".
		if (count / ONE_GB > 0) {
			return toString(count / (float) ONE_GB) + " GB";
		} else if (count / ONE_MB > 0) {
			return toString(count / (float) ONE_MB) + " MB";
		} else if (count / ONE_KB > 0) {
			return toString(count / (float) ONE_KB) + " KB";
		} else {
			return String.valueOf(count) + " bytes";
		}
	}
	
	static String toString(float f) {
		// Truncates rather than rounds: 1.99 becomes 19 tenths and prints "1.9".
		int tenths = (int) (f * 10);
		return Float.toString(tenths / 10f);
	}
	
	static long computeBytesPerSecond(long uploadedBytes, long uploadStartTime) {
		if (uploadedBytes <= 0) {
			return 0;
		}
		// Elapsed time is at least 1000 ms, and the long division by 1000 runs before the float
		// conversion, so 2500 ms counts as 2.0 seconds.
		float timeElapsed =  Math.max(System.currentTimeMillis() - uploadStartTime, 1000) / 1000;
		return (long) (uploadedBytes / timeElapsed);
	}

	static String computeUploadStatus(long totalBytes, long transferredBytes, long uploadStartTime) {
		StringBuilder statusMessage = new StringBuilder("Sending Data: ");
		statusMessage.append(byteCountToDisplaySize(transferredBytes));
		statusMessage.append(" of ");
		statusMessage.append(byteCountToDisplaySize(totalBytes));
		long bytesPerSecond = computeBytesPerSecond(transferredBytes, uploadStartTime);
		// The rate is zero when nothing has been transferred, so the rate and time-left parts are
		// left out and the division below never divides by zero.
		if (bytesPerSecond > 0) {
			statusMessage.append(" - ").append(byteCountToDisplaySize(bytesPerSecond)).append("/s");
			long timeLeft = (totalBytes - transferredBytes) / bytesPerSecond;
			statusMessage.append(", ").append(timeLeft).append(" secs left");
		}
		return statusMessage.toString();
	}

	public static Domain getDomain(CydeRexCloudClient client) {
		Domain[] domains = client.getDomains();
		// Requires exactly one domain; a null, empty or multi-domain response throws.
		if (domains == null || domains.length != 1) {
			throw new IllegalArgumentException("Invalid domains response");
		}
		return domains[0];
	}

	public static CloudApplication getApplication(CydeRexCloudClient client,
			Domain domain,
			String applicationName) {
		
		Application application = client.getDomainApplication(domain.getName(), applicationName);
		return new CloudApplication(client, domain, application);
	}

	public static List<CloudApplication> getApplications(CydeRexCloudClient client, Domain domain) {
		List<CloudApplication> applications = Lists.newArrayList();
		for (Application application : client.getDomainApplications(domain.getName())) {
			// Keeps only applications whose allocation is TO_ASSIGN or ASSIGNED.
			if (ApplicationAllocation.TO_ASSIGN == application.getAllocation() 
					|| ApplicationAllocation.ASSIGNED == application.getAllocation()) {
				applications.add(new CloudApplication(client, domain, application));
			}
		}
		return Collections.unmodifiableList(applications);
	}
}
