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

	/** The result reported when the action times out or fails. */
	default V defaultValue() {
		return null;
	}
}
