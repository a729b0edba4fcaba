package com.lc.ibps.bpmn.api.model.inst;

/**
 * A process instance: its id, the engine's instance id, its definition and its business key.
 */
public interface IBpmProcInst {

	String getId();

	/** The id of the instance inside the engine. */
	String getBpmnInstId();

	String getProcDefId();

	/** The business key: the id of the business data row the instance works on. */
	String getBizKey();
}
