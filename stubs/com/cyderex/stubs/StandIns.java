// Helpers of the stand-ins (stubs/): a TLS context with a self-signed certificate made at start by the JDK's keytool,
// an HTTP error status, JSON-like maps.
package com.cyderex.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandIns {
	static final char[] PASSWORD = "stand-in".toCharArray();

	/** An error answered with its HTTP status code. */
	static final class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private StandIns() {
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** Writes a PKCS12 key store (password "stand-in") holding a new self-signed certificate for the host name. */
	static File selfSignedKeyStore(String hostName, File keyStore) throws Exception {
		keyStore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + hostName, "-ext",
				"san=dns:" + hostName, "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass",
				new String(PASSWORD)).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed: " + output);
		}
		return keyStore;
	}

	static SSLContext serverContext(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
