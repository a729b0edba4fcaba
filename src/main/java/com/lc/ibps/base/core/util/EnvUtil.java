package com.lc.ibps.base.core.util;

import org.springframework.core.env.Environment;

/**
 * Reads settings from a Spring {@link Environment}, converted to the asked type.
 */
public class EnvUtil {

	private EnvUtil() {
	}

	/** The setting converted to the given type, or the default when it is not set (or there is no environment). */
	public static <T> T getProperty(Environment env, String key, Class<T> type, T defaultValue) {
		if (env == null) {
			return defaultValue;
		}
		return env.getProperty(key, type, defaultValue);
	}
}
