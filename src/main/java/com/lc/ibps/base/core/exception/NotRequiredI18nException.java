package com.lc.ibps.base.core.exception;

/** A failure whose message is final text, not to be looked up again. */
public class NotRequiredI18nException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(state, message);
	}
}
