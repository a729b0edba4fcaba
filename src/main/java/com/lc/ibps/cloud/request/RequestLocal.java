package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Values bound to the request this thread serves (by name); {@link #remove()} drops them all.
 */
public class RequestLocal {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>();

	private RequestLocal() {
	}

	public static void set(String name, Object value) {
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

	public static void remove() {
		VALUES.remove();
	}
}
