package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/** The states of the nodes of an instance, for its diagram. */
public interface BpmProcStatusService {

	/** The style of every node the instance has reached, by node id. */
	Map<String, FlowImageStyle> getProcInstStatus(String instId);
}
