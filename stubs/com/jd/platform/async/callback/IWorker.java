/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * the work a wrapper runs.
 */
package com.jd.platform.async.callback;

import java.util.Map;

import com.jd.platform.async.wrapper.WorkerWrapper;

/** The work of one wrapper. */
public interface IWorker<T, V> {

	/** Does the work on the param; {@code allWrappers} are the wrappers of the same run, by id. */
	@SuppressWarnings("rawtypes")
	V action(T param, Map<String, WorkerWrapper> allWrappers);

	/** The result of a run that timed out or failed; this stand-in reports no result and does not call it. */
	default V defaultValue() {
		return null;
	}
}
