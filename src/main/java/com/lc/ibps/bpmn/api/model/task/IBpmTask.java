package com.lc.ibps.bpmn.api.model.task;

/**
 * A pending task: its id, its node, and the instance and definition it belongs to.
 */
public interface IBpmTask {

	String getId();

	String getNodeId();

	String getProcInstId();

	/** The id of the task's instance inside the engine. */
	String getBpmnInstId();

	String getProcDefId();
}
