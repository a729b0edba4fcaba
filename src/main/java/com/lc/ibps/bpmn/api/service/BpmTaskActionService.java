package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * Handles tasks: runs the command's action on its task, or on each of its tasks.
 * <p>
 * The {@code *Async} methods return at once and do the same work on another thread, with the given user
 * context installed there; a failure is recorded as an exec-error row with what is needed to run it again.
 * Their {@code throwException} flag is set when the caller runs such a recorded job again: the failure is then
 * thrown to it instead of recorded.
 */
public interface BpmTaskActionService {

	/** Runs the action on the command's task. */
	void finishTask(IbpsTaskFinishCmd cmd);

	/** Runs the action on each of the command's tasks; with {@code throwException} the first failure is thrown and stops the rest. */
	void finishTasks(IbpsTaskFinishCmd cmd, boolean throwException);

	void finishTaskAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException);

	void finishTasksAsync(ContextBaseModelVo contextVo, IbpsTaskFinishCmd cmd, boolean throwException);
}
