/*
 * Builds cloud clients that all use one endpoint URL, fixed connection and read timeouts, and the
 * caller's keys with surrounding whitespace trimmed.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.client.CydeRexCloudClient;

public final class CydeRexCloudClientFactory {
	private static final String DEFAULT_ENDPOINT_URL = "https://cloudmanager.example";
	private static final String ENDPOINT_URL_KEY = "wr.cloudEndpointUrl";
	/**
	 * Read once when the class initializes, so setting the system property later has no effect on
	 * clients built afterwards.
	 */
	private static final String ENDPOINT_URL = System.getProperty(
			ENDPOINT_URL_KEY, DEFAULT_ENDPOINT_URL);
	private static final int CONNECTION_TIMEOUT = 30 * 1000; // 30 secs
	private static final int READ_TIMEOUT = 15 * 60 * 1000; // 15 mins
	
	private CydeRexCloudClientFactory() {}
	
	public static CydeRexCloudClient getClient(String apiKey, String secretKey) {
		// Only null is rejected here; a blank key passes and becomes empty after trimming.
		if (apiKey == null) {
			throw new IllegalArgumentException("Invalid API Key");
		}
		if (secretKey == null) {
			throw new IllegalArgumentException("Invalid Secret Key");
		}
		return new CydeRexCloudClient(ENDPOINT_URL, 
			apiKey.trim(), 
			secretKey.trim(), 
			CONNECTION_TIMEOUT, 
			READ_TIMEOUT);

	}
}
