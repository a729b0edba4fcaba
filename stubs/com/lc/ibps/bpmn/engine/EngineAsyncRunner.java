// Stand-in for the BPM engine's asynchronous runner: engine work on another thread with the caller's context.
package com.lc.ibps.bpmn.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * Runs the engine's {@code *Async} work on a pool of its own as the caller (context and MDC), failures to {@link #failed}, which records them.
 * With the async task pipeline on ({@code auto.async.task.open}), the commands are stored as pending records for it instead.
 */
@Component
public class EngineAsyncRunner implements DisposableBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineAsyncRunner.class);

	private final ExecutorService executor = Executors.newFixedThreadPool(4, new CustomizableThreadFactory("bpm-engine-async-"));
	private BpmExecErr bpmExecErr;
	private BpmTaskRepository bpmTaskRepository;
	private boolean pipelineOpen;

	@Autowired
	public void setBpmExecErr(BpmExecErr bpmExecErr) {
		this.bpmExecErr = bpmExecErr;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Value("${auto.async.task.open:false}")
	public void setPipelineOpen(boolean pipelineOpen) {
		this.pipelineOpen = pipelineOpen;
	}

	/** Runs the work on a pool thread as the given context (unless {@link #queued}); thread-bound contexts are cleared after. */
	public void run(String what, ContextBaseModelVo contextVo, Map<String, String> mdc, Object subject, boolean throwException, Runnable work) {
		if (queued(what, subject)) {
			return;
		}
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

	/** Runs the work for each item; a failing item goes to {@link #failed} (and with throwException ends the run). */
	public <T> void each(String what, Collection<T> items, boolean throwException, Consumer<T> work) {
		for (T item : items) {
			try {
				work.accept(item);
			} catch (RuntimeException e) {
				failed(what, item, throwException, e);
				if (throwException) {
					return;
				}
			}
		}
	}

	/**
	 * With the async task pipeline on, stores the subject's commands (one, or a list of them) as pending records that the
	 * pipeline runs, as the current user, and answers true; answers false when the work is to run here.
	 */
	public boolean queued(String what, Object subject) {
		Collection<?> cmds = subject instanceof Collection ? (Collection<?>) subject : Collections.singletonList(subject);
		if (!pipelineOpen || cmds.isEmpty() || !cmds.stream().allMatch(cmd -> cmd instanceof IbpsTaskFinishCmd || cmd instanceof IbpsProcInstCmd)) {
			return false;
		}
		cmds.forEach(cmd -> record(what, cmd, null));
		return true;
	}

	/** A failed asynchronous job is logged and recorded as an exec-error row with the command that runs it again. */
	public void failed(String what, Object subject, boolean throwException, Exception e) {
		LOGGER.error("Asynchronous {} failed ({}): {}", what, subject, e.getMessage(), e);
		try {
			record(what, subject, e);
		} catch (RuntimeException recordFailure) {
			LOGGER.error("The failure of {} could not be recorded: {}", what, recordFailure.getMessage(), recordFailure);
		}
	}

	/** Records the subject's command as an exec-error row: failed with the cause, or pending without one. */
	private void record(String what, Object subject, Exception e) {
		if (subject instanceof IbpsTaskFinishCmd) {
			IbpsTaskFinishCmd cmd = (IbpsTaskFinishCmd) subject;
			BpmTaskPo task = StringUtil.isBlank(cmd.getTaskId()) ? null : bpmTaskRepository.get(cmd.getTaskId());
			String action = StringUtil.isBlank(cmd.getTaskIds()) ? BpmExecErr.ACTION_FINISH_TASK : BpmExecErr.ACTION_FINISH_TASKS;
			bpmExecErr.record(BpmExecErr.ERR_TYPE_TASK, action, cmd, task == null ? null : task.getProcDefId(),
					task == null ? cmd.getInstId() : task.getProcInstId(), cmd.getTaskId(), task == null ? what : task.getSubject(), e);
		} else if (subject instanceof IbpsProcInstCmd) {
			IbpsProcInstCmd cmd = (IbpsProcInstCmd) subject;
			String action = what.startsWith("draft") ? BpmExecErr.ACTION_SAVE_DRAFT : BpmExecErr.ACTION_START_PROC_INST;
			bpmExecErr.record(BpmExecErr.ERR_TYPE_INST, action, cmd, cmd.getProcDefId(), cmd.getInstId(), null,
					StringUtil.isBlank(cmd.getSubject()) ? what : cmd.getSubject(), e);
		} else if (subject instanceof String && what.startsWith("start")) {
			bpmExecErr.record(BpmExecErr.ERR_TYPE_INST, BpmExecErr.ACTION_START_PROC_INST, null, null, null, null, what + ": " + subject, e);
		}
	}

	@Override
	public void destroy() {
		executor.shutdown();
	}
}
