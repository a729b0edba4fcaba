package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/** Runs a command's action on its tasks; {@code *Async} forms record failures unless {@code throwException}. */
public interface BpmTaskActionService {

	void finishTask(IbpsTaskFinishCmd cmd);

	/** Runs the action on each of the command's tasks; with {@code throwException} the first failure stops the rest. */
	void finishTasks(IbpsTaskFinishCmd cmd, boolean throwException);

	void finishTaskAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException);

	void finishTasksAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException);
}
