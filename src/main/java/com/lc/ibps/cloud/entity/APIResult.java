/*
 * Wraps every provider reply: a new result counts as success until setExceptionResult or
 * BaseExceptionHandler sets another state and message, and a cause when an exception is given.
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lc.ibps.api.base.constants.StateEnum;

/**
 * Result of every provider call: state (a {@link StateEnum} code), message, cause, data and extra variables.
 */
public class APIResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at SUCCESS, so providers touch it only on failure; isSuccess compares against this
	 * same code.
	 */
	private int state = StateEnum.SUCCESS.getCode();
	private String message;
	private String cause;
	private T data;
	/**
	 * Insertion-ordered, so extra variables come out in the order they were added.
	 */
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();

	public boolean isSuccess() {
		return state == StateEnum.SUCCESS.getCode();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}
}
