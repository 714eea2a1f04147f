// Stand-in for the maker's commons library (not to be had): converts a text between word formats,
// e.g. UPPER_UNDERSCORE.to(LOWER_CAMEL, "CLOUD_GROUPS") is "cloudGroups".
package com.cyderex.commons.base;

import java.util.ArrayList;
import java.util.List;

public enum WordFormat {
	UPPER_UNDERSCORE("_"), LOWER_CAMEL(""), LOWER_HYPHEN("-"), CAPITALIZED_WORDS(" "), UNCAPITALIZED_WORDS(" ");

	private final String separator;

	private WordFormat(String separator) {
		this.separator = separator;
	}

	public String to(WordFormat format, String text) {
		StringBuilder result = new StringBuilder();
		for (String word : words(text)) {
			boolean first = result.length() == 0;
			if (!first) {
				result.append(format.separator);
			}
			if (format == UPPER_UNDERSCORE) {
				result.append(word.toUpperCase());
			} else if (format == CAPITALIZED_WORDS || (format == LOWER_CAMEL && !first)) {
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			} else {
				result.append(word);
			}
		}
		return result.toString();
	}

	private List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		if (this == LOWER_CAMEL) {
			for (String word : text.split("(?=\\p{Upper})")) {
				words.add(word.toLowerCase());
			}
			return words;
		}
		for (String word : text.split(java.util.regex.Pattern.quote(separator))) {
			if (!word.isEmpty()) {
				words.add(word.toLowerCase());
			}
		}
		return words;
	}
}
