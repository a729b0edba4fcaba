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
	 * A unique-run guard for the key and action (see {@link UniqueHandlerValidation}). Every caller passes null
	 * for {@code message} and {@code messageArgs}; they are not used.
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String key, String action,
			String message, Object[] messageArgs) {
		return new UniqueHandlerValidation(key, action);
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
