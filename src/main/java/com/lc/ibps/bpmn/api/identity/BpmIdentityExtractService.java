package com.lc.ibps.bpmn.api.identity;

import java.util.List;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/** Turns the parties a node's tasks go to into users: groups become their members. */
public interface BpmIdentityExtractService {

	/** The users the identities stand for, each once. */
	List<BpmIdentity> extractUser(List<BpmIdentity> identities);
}
