// Stand-in for the BPM engine's task-action service: runs the action of a command on its task(s).
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * The task-action service over {@link TaskActionEngine}: one task per transaction; a batch command runs on each of
 * its tasks in turn. The {@code *Async} methods do the same on {@link EngineAsyncRunner}'s threads as the given
 * context.
 */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskActionServiceImpl.class);

	private TaskActionEngine taskActionEngine;
	private EngineAsyncRunner asyncRunner;

	@Autowired
	public void setTaskActionEngine(TaskActionEngine taskActionEngine) {
		this.taskActionEngine = taskActionEngine;
	}

	@Autowired
	public void setAsyncRunner(EngineAsyncRunner asyncRunner) {
		this.asyncRunner = asyncRunner;
	}

	@Override
	public void finishTask(IbpsTaskFinishCmd cmd) {
		taskActionEngine.finish(cmd);
	}

	@Override
	public void finishTasks(IbpsTaskFinishCmd cmd, boolean throwException) {
		for (String taskId : taskIds(cmd)) {
			try {
				taskActionEngine.finish(forTask(cmd, taskId));
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				LOGGER.warn("Action {} on task {} failed: {}", cmd.getActionName(), taskId, e.getMessage());
			}
		}
	}

	@Override
	public void finishTaskAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException) {
		asyncRunner.run("action " + cmd.getActionName() + " on task " + cmd.getTaskId(), contextVo, cmd.getMDC(), cmd, throwException,
				() -> taskActionEngine.finish(cmd));
	}

	@Override
	public void finishTasksAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException) {
		asyncRunner.run("action " + cmd.getActionName() + " on tasks " + cmd.getTaskIds(), contextVo, cmd.getMDC(), cmd, throwException,
				() -> finishTasks(cmd, throwException));
	}

	/** The ids of the command's tasks: its batch, else its single task. */
	private static List<String> taskIds(IbpsTaskFinishCmd cmd) {
		List<String> ids = new ArrayList<String>();
		String source = StringUtil.isNotBlank(cmd.getTaskIds()) ? cmd.getTaskIds() : cmd.getTaskId();
		if (StringUtil.isNotBlank(source)) {
			for (String id : source.split(",")) {
				if (StringUtil.isNotBlank(id) && !ids.contains(id.trim())) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/** A copy of a batch command for one of its tasks (own variable maps, so tasks do not share what one adds). */
	private static IbpsTaskFinishCmd forTask(IbpsTaskFinishCmd cmd, String taskId) {
		IbpsTaskFinishCmd one = new IbpsTaskFinishCmd();
		org.springframework.beans.BeanUtils.copyProperties(cmd, one);
		one.setVariables(new LinkedHashMap<String, Object>(cmd.getVariables()));
		one.setTransitVars(new LinkedHashMap<String, Object>(cmd.getTransitVars()));
		one.setTaskId(taskId);
		one.setTaskIds(null);
		one.setInstId(null);
		return one;
	}
}
