package com.lc.ibps.bpmn.api.exception;

/** Thrown when a task is locked by another user than the one acting on it. */
public class LockedTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LockedTaskException(String message) {
		super(message);
	}
}
