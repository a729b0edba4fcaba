package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * General values bound to the current thread (by name); {@link #cleanAll()} drops them all.
 */
public class ThreadContextUtil {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>();

	private ThreadContextUtil() {
	}

	public static void cleanAll() {
		VALUES.remove();
	}
}
