// Stand-in for the maker's Eclipse commons (not to be had): a debug option is on when the system property
// "<option class>.<option name>" is true; its messages go to the standard error.
package com.cyderex.commons.eclipse.core.runtime;

public final class Debugs {

	private Debugs() {
	}

	public static boolean isDebugEnabled(IDebug option) {
		return Boolean.getBoolean(option.getClass().getName() + "." + option);
	}

	public static void debug(IDebug option, String template, Object... args) {
		if (option.isEnabled()) {
			System.err.println("[" + option + "] " + (args == null ? template : String.format(template, args)));
		}
	}
}
