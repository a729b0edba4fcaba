package com.lc.ibps.bpmn.api.exception;

/** Thrown when a task is being handled by another action at the same time. */
public class HandlingTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HandlingTaskException(String message) {
		super(message);
	}
}
