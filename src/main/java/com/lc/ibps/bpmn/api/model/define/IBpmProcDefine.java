package com.lc.ibps.bpmn.api.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * A parsed process definition: its identity, its nodes, and its extended settings of type {@code T}.
 */
public interface IBpmProcDefine<T extends IBpmProcExtendDefine> {

	String getProcDefineId();

	String getProcDefineKey();

	String getName();

	/** All nodes of the definition. */
	List<IBpmNodeDefine> getBpmnNodeDefineList();

	T getBpmProcExtendDefine();
}
