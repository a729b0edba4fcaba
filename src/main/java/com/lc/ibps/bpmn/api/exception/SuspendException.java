package com.lc.ibps.bpmn.api.exception;

/** Thrown when an action meets a task or instance that is suspended. */
public class SuspendException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SuspendException(String message) {
		super(message);
	}
}
