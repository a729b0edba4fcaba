package com.lc.ibps.bpmn.api.service;

/**
 * Manages tasks apart from handling them: ends the processes of tasks.
 */
public interface BpmTaskManagerService {

	/**
	 * Ends the process of each task (comma-separated ids) on its own, so that one failure does not stop the others;
	 * the users of the ended tasks get a message of the given types with the reason.
	 */
	void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission);

	/**
	 * Ends the processes of the tasks (comma-separated ids); the users of the ended tasks get a message of the given
	 * types with the reason. With {@code throwException} the first failure is thrown and stops the rest.
	 */
	void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission, boolean throwException, String ip);
}
