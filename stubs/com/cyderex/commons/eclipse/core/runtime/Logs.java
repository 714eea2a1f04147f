// Stand-in for the maker's Eclipse commons (not to be had): the IDE's error log is the standard error here.
package com.cyderex.commons.eclipse.core.runtime;

public final class Logs {

	private Logs() {
	}

	public static void logError(Throwable t, String template, Object... args) {
		System.err.println("ERROR " + (args == null ? template : String.format(template, args)));
		if (t != null) {
			t.printStackTrace();
		}
	}
}
