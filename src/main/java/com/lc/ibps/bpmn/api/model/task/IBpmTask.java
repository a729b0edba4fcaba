package com.lc.ibps.bpmn.api.model.task;

/** A pending task. */
public interface IBpmTask {

	String getId();

	String getNodeId();

	String getProcInstId();

	/** The id of the task's instance inside the engine. */
	String getBpmnInstId();

	String getProcDefId();
}
