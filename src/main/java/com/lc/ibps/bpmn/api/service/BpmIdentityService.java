package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/** Works out the parties a node's tasks go to. */
public interface BpmIdentityService {

	/** The parties set on the node for that instance (maybe not stored yet) and starter. */
	List<BpmIdentity> searchByNode(String defId, String nodeId, String instId, String startUserId);
}
