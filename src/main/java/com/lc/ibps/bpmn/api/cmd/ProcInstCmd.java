package com.lc.ibps.bpmn.api.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;

/**
 * The command that starts a process instance or saves it as a draft. Read from JSON as an {@link IbpsProcInstCmd}.
 */
@JsonDeserialize(as = IbpsProcInstCmd.class)
public interface ProcInstCmd extends ActionCmd {

	/** The id of the process definition to start. */
	String getProcDefId();

	void setProcDefId(String procDefId);

	/** The key of the process definition to start (used when no id is given). */
	String getFlowKey();

	void setFlowKey(String flowKey);

	/** The subject of the new instance; the engine makes one from the definition when blank. */
	String getSubject();

	void setSubject(String subject);

	/** The users chosen for the following nodes: JSON object of node id to a list of users (may be blank). */
	String getNodeUsers();

	void setNodeUsers(String nodeUsers);

	/** The node to go to after the start node instead of the outgoing flow (may be blank). */
	String getDestination();

	void setDestination(String destination);
}
