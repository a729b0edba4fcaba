package com.lc.ibps.base.core.exception;

/**
 * A failure with a state code (a {@code StateEnum} code) and the values its message was formatted with.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int state;
	private final Object[] args;

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
		this.args = args;
	}

	public int getState() {
		return state;
	}

	public Object[] getArgs() {
		return args;
	}
}
