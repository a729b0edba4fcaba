package com.lc.ibps.bpmn.api.model.node;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;

/** A node of a process definition; written to JSON without its links (they may form cycles). */
public interface IBpmNodeDefine {

	String getNodeId();

	String getName();

	NodeType getType();

	@JsonIgnore
	IBpmProcDefine<?> getBpmProcDefine();

	/** The nodes the outgoing flows of this node lead to. */
	@JsonIgnore
	List<IBpmNodeDefine> getOutgoingNodeList();

	/** The nodes whose outgoing flows lead to this node. */
	@JsonIgnore
	List<IBpmNodeDefine> getIncomingNodeList();
}
