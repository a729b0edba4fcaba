package com.lc.ibps.cloud.utils;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.cloud.entity.APIRequest;

/** Values of an {@link APIRequest}'s parameters, and facts of the HTTP request. */
public final class RequestUtil {

	private RequestUtil() {
	}

	/** The value of a parameter as text, or null. */
	public static String getString(APIRequest request, String key) {
		Object value = getValue(request, key);
		return value == null ? null : value.toString();
	}

	/** The value of a parameter as an array: a list's items, or a text split at commas. */
	public static String[] getStringAryByStr(APIRequest request, String key) {
		Object value = getValue(request, key);
		if (value == null) {
			return null;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
		}
		String text = value.toString().trim();
		return text.isEmpty() ? new String[0] : text.split("\\s*,\\s*");
	}

	/** The caller's address, the first one of X-Forwarded-For when a proxy gives it. */
	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.isEmpty()) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	private static Object getValue(APIRequest request, String key) {
		if (request == null || request.getParameters() == null) {
			return null;
		}
		for (APIRequest.Parameter p : request.getParameters()) {
			if (key.equals(p.getKey())) {
				return p.getValue();
			}
		}
		return null;
	}
}
