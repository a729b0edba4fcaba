// Stand-in for the BPM engine's task services: runs actions on tasks, ends processes by hand, reads open tasks.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** The task services over {@link TaskActionEngine}, one transaction per task; {@code *Async} on {@link EngineAsyncRunner}. */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService, BpmTaskManagerService, BpmTaskService {

	private TaskActionEngine taskActionEngine;
	private EngineAsyncRunner asyncRunner;
	private BpmTaskRepository bpmTaskRepository;

	@Autowired
	public void setTaskActionEngine(TaskActionEngine taskActionEngine) {
		this.taskActionEngine = taskActionEngine;
	}

	@Autowired
	public void setAsyncRunner(EngineAsyncRunner asyncRunner) {
		this.asyncRunner = asyncRunner;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Override
	public void finishTask(IbpsTaskFinishCmd cmd) {
		taskActionEngine.finish(cmd);
	}

	@Override
	public void finishTasks(IbpsTaskFinishCmd cmd, boolean throwException) {
		List<String> taskIds = EngineRuntime.split(StringUtil.isNotBlank(cmd.getTaskIds()) ? cmd.getTaskIds() : cmd.getTaskId());
		EngineRuntime.each(taskIds, throwException, taskId -> {
			cmd.setTaskId(taskId);
			taskActionEngine.finish(cmd);
		});
	}

	@Override
	public void finishTaskAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException) {
		asyncRunner.run("action " + cmd.getActionName() + " on task " + cmd.getTaskId(), contextVo, cmd.getMDC(), cmd, throwException,
				() -> taskActionEngine.finish(cmd));
	}

	@Override
	public void finishTasksAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException) {
		String what = "action " + cmd.getActionName() + " on tasks " + cmd.getTaskIds();
		List<IbpsTaskFinishCmd> cmds = singleCmds(cmd);
		asyncRunner.run(what, contextVo, cmd.getMDC(), cmds, throwException, () -> asyncRunner.each(what, cmds, throwException, taskActionEngine::finish));
	}

	/** A command of its own for each task of a batch command: what a failure (or the async task pipeline) records to run it again. */
	private static List<IbpsTaskFinishCmd> singleCmds(IbpsTaskFinishCmd cmd) {
		List<IbpsTaskFinishCmd> cmds = new ArrayList<IbpsTaskFinishCmd>();
		for (String taskId : EngineRuntime.split(StringUtil.isNotBlank(cmd.getTaskIds()) ? cmd.getTaskIds() : cmd.getTaskId())) {
			IbpsTaskFinishCmd single = JacksonUtil.getDTO(JacksonUtil.toJson(cmd), IbpsTaskFinishCmd.class);
			single.setTaskIds(null);
			single.setTaskId(taskId);
			cmds.add(single);
		}
		return cmds;
	}

	@Override
	public void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission) {
		endProcesses(taskIds, endReason, userId, ignorePermission, false);
	}

	@Override
	public void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission, boolean throwException,
			String ip) {
		endProcesses(taskIds, endReason, userId, ignorePermission, throwException);
	}

	/**
	 * Ends the process of each task, passing over tasks closed with an instance ended before. The first failure is
	 * thrown: at once with throwException, else after the other tasks.
	 */
	private void endProcesses(String taskIds, String endReason, String userId, boolean ignorePermission, boolean throwException) {
		Set<String> closedTasks = new HashSet<String>();
		List<RuntimeException> failures = new ArrayList<RuntimeException>();
		for (String taskId : EngineRuntime.split(taskIds)) {
			try {
				if (!closedTasks.contains(taskId)) {
					BpmTaskPo task = bpmTaskRepository.get(taskId);
					List<BpmTaskPo> instTasks = task == null ? new ArrayList<BpmTaskPo>() : bpmTaskRepository.findByInstId(task.getProcInstId());
					taskActionEngine.endProcessByTask(taskId, endReason, userId, ignorePermission);
					instTasks.forEach(closed -> closedTasks.add(closed.getId()));
				}
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				failures.add(e);
			}
		}
		if (!failures.isEmpty()) {
			throw failures.get(0);
		}
	}

	@Override
	public IBpmTask getByTaskId(String taskId) {
		return bpmTaskRepository.get(taskId);
	}
}
