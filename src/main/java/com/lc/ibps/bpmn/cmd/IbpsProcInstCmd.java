/*
 * Adds start-specific fields to the inherited action command: definition id, flow key, subject,
 * chosen node users and destination, all with plain accessors and no checks. Through its base it
 * is Serializable and readable by Jackson, so BpmExecErr can store it as JSON and read it back to
 * start an instance or save a draft again.
 */
package com.lc.ibps.bpmn.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;

/** The command that starts a process instance or saves it as a draft. */
@JsonDeserialize
public class IbpsProcInstCmd extends DefaultActionCmd implements ProcInstCmd {

	/**
	 * Kept at 1 so that serialized commands stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String flowKey;
	private String subject;
	private String nodeUsers;
	private String destination;

	@Override
	public String getProcDefId() {
		return procDefId;
	}

	@Override
	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	@Override
	public String getFlowKey() {
		return flowKey;
	}

	@Override
	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getNodeUsers() {
		return nodeUsers;
	}

	@Override
	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	@Override
	public String getDestination() {
		return destination;
	}

	@Override
	public void setDestination(String destination) {
		this.destination = destination;
	}
}
