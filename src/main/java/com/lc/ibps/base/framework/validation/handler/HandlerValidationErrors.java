package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors found by an {@link IHandlerValidator}.
 */
public class HandlerValidationErrors {

	private final List<String> messages = new ArrayList<String>();

	public void addError(String message) {
		messages.add(message);
	}

	public boolean hasError() {
		return !messages.isEmpty();
	}

	/** The messages joined with "; ". */
	public String getMessage() {
		return String.join("; ", messages);
	}
}
