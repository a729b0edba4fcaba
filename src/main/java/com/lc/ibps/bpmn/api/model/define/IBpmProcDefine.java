package com.lc.ibps.bpmn.api.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/** A parsed process definition: its identity, nodes and extended settings. */
public interface IBpmProcDefine<T extends IBpmProcExtendDefine> {

	String getProcDefineId();

	String getProcDefineKey();

	String getName();

	List<IBpmNodeDefine> getBpmnNodeDefineList();

	T getBpmProcExtendDefine();
}
