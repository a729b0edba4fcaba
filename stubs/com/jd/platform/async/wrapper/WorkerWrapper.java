/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * one worker with its param and callback.
 */
package com.jd.platform.async.wrapper;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import com.jd.platform.async.callback.ICallback;
import com.jd.platform.async.callback.IWorker;
import com.jd.platform.async.worker.ResultState;
import com.jd.platform.async.worker.WorkResult;

/**
 * A worker, the param it works on and the callback told of the outcome. The outcome is reported once: a run
 * that ends after its timeout was reported is not reported again.
 */
public class WorkerWrapper<T, V> {

	private final String id;
	private final IWorker<T, V> worker;
	private final T param;
	private final ICallback<T, V> callback;
	private final AtomicBoolean reported = new AtomicBoolean();

	public WorkerWrapper(String id, IWorker<T, V> worker, T param, ICallback<T, V> callback) {
		this.id = id;
		this.worker = worker;
		this.param = param;
		this.callback = callback;
	}

	public String getId() {
		return id;
	}

	/** Runs the worker and reports SUCCESS, or EXCEPTION with what it threw. */
	@SuppressWarnings("rawtypes")
	public void work(Map<String, WorkerWrapper> allWrappers) {
		callback.begin();
		try {
			worker.action(param, allWrappers);
			report(new WorkResult<V>(ResultState.SUCCESS, null));
		} catch (Throwable e) {
			Exception ex = e instanceof Exception ? (Exception) e : new ExecutionException(e);
			report(new WorkResult<V>(ResultState.EXCEPTION, ex));
		}
	}

	/** Reports TIMEOUT, unless the run already reported its outcome. */
	public void timeout() {
		report(new WorkResult<V>(ResultState.TIMEOUT, null));
	}

	private void report(WorkResult<V> result) {
		if (reported.compareAndSet(false, true)) {
			callback.result(ResultState.SUCCESS.equals(result.getResultState()), param, result);
		}
	}
}
