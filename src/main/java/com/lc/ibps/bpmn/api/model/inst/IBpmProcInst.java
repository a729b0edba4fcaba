package com.lc.ibps.bpmn.api.model.inst;

/** A process instance. */
public interface IBpmProcInst {

	String getId();

	/** The id of the instance inside the engine. */
	String getBpmnInstId();

	String getProcDefId();

	/** The id of the business data row the instance works on. */
	String getBizKey();
}
