package com.lc.ibps.bpmn.api.exception;

/** Thrown when a task does not exist (any more): unknown, or handled already. */
public class NoTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoTaskException(String message) {
		super(message);
	}
}
