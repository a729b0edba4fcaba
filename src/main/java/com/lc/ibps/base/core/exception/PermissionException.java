package com.lc.ibps.base.core.exception;

/** The current user may not do this. */
public class PermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
