// Stand-in for the BPM engine's asynchronous runner: engine work on another thread with the caller's context.
package com.lc.ibps.bpmn.engine;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

/**
 * Runs the engine's {@code *Async} work on a small pool of its own: the caller's context (user, tenant, token) and
 * logging MDC are installed on the pool thread before the work and every thread-bound context is cleared after it,
 * so nothing leaks into the thread's next job. A failure is handed to {@link #failed}; a full queue refuses the work
 * at once (the caller's request then fails instead of the work being lost).
 */
@Component
public class EngineAsyncRunner implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineAsyncRunner.class);

	private final ThreadPoolExecutor executor;

	public EngineAsyncRunner() {
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = r -> {
			Thread thread = new Thread(r, "bpm-engine-async-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		this.executor = new ThreadPoolExecutor(4, 16, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000), factory,
				new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * Runs the work on a pool thread as the given context.
	 *
	 * @param what a short description, for the log
	 * @param contextVo the caller's context (may be null: no user)
	 * @param mdc the caller's logging MDC (may be null)
	 * @param subject what the work is about (a command, task ids), handed to {@link #failed} on failure
	 * @param throwException the caller's wish that a failure reach it; there is no caller to reach on the pool thread, so
	 *        the failure is reported as any other
	 */
	public void run(String what, ContextBaseModelVo contextVo, Map<String, String> mdc, Object subject, boolean throwException, Runnable work) {
		ContextBaseModelVo context = new ContextBaseModelVo(contextVo);
		executor.execute(() -> {
			try {
				ContextUtil.setContextVo(context);
				if (mdc != null && !mdc.isEmpty()) {
					MDC.setContextMap(mdc);
				}
				work.run();
			} catch (RuntimeException e) {
				failed(what, subject, throwException, e);
			} finally {
				BpmnContextUtil.cleanAll();
				TenantContext.clear();
				ContextUtil.cleanAll();
				RequestContextHolder.resetRequestAttributes();
				MDC.clear();
			}
		});
	}

	/** What is done with a failed asynchronous job: logged with what it was about. */
	public void failed(String what, Object subject, boolean throwException, Exception e) {
		LOGGER.error("Asynchronous {} failed ({}): {}", what, subject, e.getMessage(), e);
	}

	@Override
	public void destroy() {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
