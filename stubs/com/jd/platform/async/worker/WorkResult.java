/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * the outcome of a worker's run.
 */
package com.jd.platform.async.worker;

/** The outcome of a worker's run: its state and, for {@code EXCEPTION}, the exception. */
public class WorkResult<V> {

	private final ResultState resultState;
	private final Exception ex;

	public WorkResult(ResultState resultState, Exception ex) {
		this.resultState = resultState;
		this.ex = ex;
	}

	public ResultState getResultState() {
		return resultState;
	}

	public Exception getEx() {
		return ex;
	}
}
