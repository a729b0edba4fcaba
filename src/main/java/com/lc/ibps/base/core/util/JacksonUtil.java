/*
 * Converts between JSON text and objects with one shared ObjectMapper, and turns any read or write
 * failure into an IllegalArgumentException.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON to objects and back. */
public final class JacksonUtil {

	/**
	 * Unknown JSON properties are skipped instead of failing, so input with extra fields still
	 * reads into a narrower class.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JacksonUtil() {
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (Exception e) {
			// The message names the target class, then gives the cause's message.
			throw new IllegalArgumentException("Invalid JSON for " + clazz.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	public static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
