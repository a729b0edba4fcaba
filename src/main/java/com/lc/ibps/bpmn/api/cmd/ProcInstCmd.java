package com.lc.ibps.bpmn.api.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;

/** The command that starts a process instance or saves a draft; read from JSON as an {@link IbpsProcInstCmd}. */
@JsonDeserialize(as = IbpsProcInstCmd.class)
public interface ProcInstCmd extends ActionCmd {

	String getProcDefId();

	void setProcDefId(String procDefId);

	/** The definition key (used when no id is given). */
	String getFlowKey();

	void setFlowKey(String flowKey);

	String getSubject();

	void setSubject(String subject);

	/** The users chosen for the next nodes: JSON object of node id to a list of users. */
	String getNodeUsers();

	void setNodeUsers(String nodeUsers);

	/** The node to go to after the start instead of the outgoing flow. */
	String getDestination();

	void setDestination(String destination);
}
