package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/** Reads pending tasks. */
public interface BpmTaskService {

	/** The pending task with that id, or null (unknown or handled already). */
	IBpmTask getByTaskId(String taskId);
}
