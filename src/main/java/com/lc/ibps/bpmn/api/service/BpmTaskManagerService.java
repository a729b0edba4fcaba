package com.lc.ibps.bpmn.api.service;

/** Ends the processes of tasks. */
public interface BpmTaskManagerService {

	/** Ends the process of each task on its own, so that one failure does not stop the others. */
	void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission);

	/** Ends the processes of the tasks; with {@code throwException} the first failure stops the rest. */
	void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission, boolean throwException, String ip);
}
