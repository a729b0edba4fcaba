package com.lc.ibps.base.core.entity;

import java.io.Serializable;

/**
 * The outcome of a service operation: a result ({@link #SUCCESS} or {@link #FAILURE}) and a message.
 */
public class ResultMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int SUCCESS = 1;
	public static final int FAILURE = 0;

	private final int result;
	private final String message;

	public ResultMessage(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "ResultMessage[result=" + result + ", message=" + message + "]";
	}
}
