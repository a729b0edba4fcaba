// Stand-in for the BPM engine's asynchronous runner: engine work on another thread with the caller's context.
package com.lc.ibps.bpmn.engine;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;

/** Runs the engine's {@code *Async} work on a pool of its own as the caller (context and MDC), failures to {@link #failed}. */
@Component
public class EngineAsyncRunner implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineAsyncRunner.class);

	private final ExecutorService executor = Executors.newFixedThreadPool(4, new CustomizableThreadFactory("bpm-engine-async-"));

	/** Runs the work on a pool thread as the given context; thread-bound contexts are cleared after. */
	public void run(String what, ContextBaseModelVo contextVo, Map<String, String> mdc, Object subject, boolean throwException, Runnable work) {
		ContextBaseModelVo context = new ContextBaseModelVo(contextVo);
		executor.execute(() -> {
			try {
				ContextUtil.setContextVo(context);
				if (mdc != null) {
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
	}
}
