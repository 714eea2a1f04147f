// Stand-in for the maker's commons library (not to be had): the members of Strings2 that the plug-in calls.
package com.cyderex.commons.base;

public final class Strings2 {

	private Strings2() {
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static String defaultIfEmpty(String text, String defaultText) {
		return text == null || text.isEmpty() ? defaultText : text;
	}
}
