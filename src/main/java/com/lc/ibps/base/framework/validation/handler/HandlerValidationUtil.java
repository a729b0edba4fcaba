package com.lc.ibps.base.framework.validation.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * Creates handler validators and releases them after the work they guard.
 */
public class HandlerValidationUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(HandlerValidationUtil.class);

	private HandlerValidationUtil() {
	}

	/**
	 * A unique-run guard for the key and action (see {@link UniqueHandlerValidation}).
	 *
	 * @param message text of the error when a key is held by another run, a {@link String#format} pattern
	 *            with the key, the validated key and the action as arguments; null for the default text
	 * @param messageArgs arguments that replace the default ones of the message; may be null
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String action,
			String message, Object[] messageArgs) {
		return new UniqueHandlerValidation(key, action, message, messageArgs);
	}

	/** Releases what the validator holds; accepts null (nothing was created) and never throws. */
	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator == null) {
			return;
		}
		try {
			validator.afterInvoke();
		} catch (RuntimeException e) {
			LOGGER.warn("Releasing the handler validator failed: {}", e.getMessage(), e);
		}
	}
}
