package com.lc.ibps.cloud.request;

import java.util.Map;

/**
 * Values bound to the request this thread serves (by name); {@link #remove()} drops them all.
 */
public class RequestLocal {

	private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>();

	private RequestLocal() {
	}

	public static void remove() {
		VALUES.remove();
	}
}
