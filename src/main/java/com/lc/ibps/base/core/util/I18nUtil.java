package com.lc.ibps.base.core.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages by key from {@code i18n/messages*.properties}; {0}, {1}… are filled with the arguments.
 * An unknown key is answered with the key itself.
 */
public final class I18nUtil {

	private static final String BUNDLE = "i18n/messages";

	private I18nUtil() {
	}

	public static String getMessage(String key, Object... args) {
		String pattern;
		try {
			pattern = ResourceBundle.getBundle(BUNDLE, Locale.getDefault()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return args == null || args.length == 0 ? pattern : new MessageFormat(pattern).format(args);
	}
}
