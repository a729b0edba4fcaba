package com.lc.ibps.bpmn.api.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/** Reads the parsed model of a process definition by its id. */
public interface IBpmDefineReader {

	/** The parsed definition, or null when there is none with that id. */
	IBpmProcDefine<IBpmProcExtendDefine> getBpmProcDefine(String defId);

	IBpmNodeDefine getStartEvent(String defId);

	/** The first user nodes: the nodes the start event's flows lead to. */
	List<IBpmNodeDefine> findStartNode(String defId);

	IBpmNodeDefine getNode(String defId, String nodeId);
}
