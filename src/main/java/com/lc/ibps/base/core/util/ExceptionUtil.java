package com.lc.ibps.base.core.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns exceptions into text for records and messages.
 */
public class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * The root cause of the throwable (the throwable itself when it has no cause) as
	 * "class name: message"; an empty string for null.
	 */
	public static String analysisCause(Throwable e) {
		if (e == null) {
			return "";
		}
		Throwable root = ExceptionUtils.getRootCause(e);
		if (root == null) {
			root = e;
		}
		String message = root.getMessage();
		return message == null ? root.getClass().getName() : root.getClass().getName() + ": " + message;
	}
}
