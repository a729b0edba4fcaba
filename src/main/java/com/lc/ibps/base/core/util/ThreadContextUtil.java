package com.lc.ibps.base.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * General values bound to the current thread (by name); {@link #cleanAll()} drops them all.
 */
public class ThreadContextUtil {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>();

	private ThreadContextUtil() {
	}

	public static void put(String name, Object value) {
		Map<String, Object> values = VALUES.get();
		if (values == null) {
			values = new HashMap<String, Object>();
			VALUES.set(values);
		}
		values.put(name, value);
	}

	public static Object get(String name) {
		Map<String, Object> values = VALUES.get();
		return values == null ? null : values.get(name);
	}

	public static void cleanAll() {
		VALUES.remove();
	}
}
