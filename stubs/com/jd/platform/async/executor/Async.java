/*
 * Stand-in for the jd asyncTool library (com.jd.platform.async), which is not served from Maven Central:
 * starts a set of wrappers in parallel and waits for them up to a timeout.
 */
package com.jd.platform.async.executor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.jd.platform.async.wrapper.WorkerWrapper;

/** Runs wrappers in parallel on an executor. */
public class Async {

	private Async() {
	}

	/**
	 * Starts every wrapper on the executor and waits up to {@code timeout} milliseconds for all of them; each one
	 * still running then is reported as TIMEOUT and cancelled (interrupted). Answers whether all ended in time.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean beginWork(long timeout, ExecutorService executor, List<? extends WorkerWrapper<?, ?>> wrappers) {
		Map<String, WorkerWrapper> all = new LinkedHashMap<String, WorkerWrapper>();
		for (WorkerWrapper<?, ?> wrapper : wrappers) {
			all.put(wrapper.getId(), wrapper);
		}
		Map<WorkerWrapper<?, ?>, Future<?>> futures = new LinkedHashMap<WorkerWrapper<?, ?>, Future<?>>();
		for (WorkerWrapper<?, ?> wrapper : wrappers) {
			futures.put(wrapper, executor.submit(() -> wrapper.work(all)));
		}
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
		boolean inTime = true;
		for (Map.Entry<WorkerWrapper<?, ?>, Future<?>> entry : futures.entrySet()) {
			try {
				entry.getValue().get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (ExecutionException e) {
				// not thrown: the wrapper reports its own failures
			} catch (TimeoutException | InterruptedException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				entry.getKey().timeout();
				entry.getValue().cancel(true);
				inTime = false;
			}
		}
		return inTime;
	}
}
