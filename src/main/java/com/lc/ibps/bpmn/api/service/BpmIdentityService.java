package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * Works out the parties a node's tasks go to, from the node's user settings.
 */
public interface BpmIdentityService {

	/**
	 * The parties (users or groups) set on the node for that instance and starter; the instance id may be one not
	 * yet stored (a start being prepared).
	 */
	List<BpmIdentity> searchByNode(String defId, String nodeId, String instId, String startUserId);
}
