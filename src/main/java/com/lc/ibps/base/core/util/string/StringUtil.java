package com.lc.ibps.base.core.util.string;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/** True for null, the empty string and whitespace only. */
	public static boolean isBlank(CharSequence s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	/** The parts concatenated in order; null parts add nothing. */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				if (part != null) {
					sb.append(part);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The text split at each occurrence of the separator (taken literally), keeping every part, empty
	 * ones included: "a,,b," gives "a", "", "b", "". Null text gives no parts; an empty or null separator
	 * gives the whole text as one part.
	 */
	public static String[] split(String text, String separator) {
		if (text == null) {
			return new String[0];
		}
		if (separator == null || separator.isEmpty()) {
			return new String[] { text };
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int at;
		while ((at = text.indexOf(separator, start)) >= 0) {
			parts.add(text.substring(start, at));
			start = at + separator.length();
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}
}
