/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * the callback told how a worker's run ended.
 */
package com.jd.platform.async.callback;

import com.jd.platform.async.worker.WorkResult;

/** Told when a worker starts and, once, how its run ended. */
public interface ICallback<T, V> {

	/** Called on the worker's thread before its action runs. */
	default void begin() {
	}

	/** Called once per run: {@code success} is true only for {@code SUCCESS}. */
	void result(boolean success, T param, WorkResult<V> workResult);
}
