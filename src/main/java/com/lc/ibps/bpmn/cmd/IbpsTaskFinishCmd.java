package com.lc.ibps.bpmn.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** The command that finishes a task, or several ({@code taskIds}) with one action. */
@JsonDeserialize
public class IbpsTaskFinishCmd extends DefaultActionCmd {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String taskIds;
	private String actionAlias;
	private String opinion;
	private String nodeUsers;
	private String triggerMultiInstance;
	private String triggerUsers;
	private int version;
	private Boolean directHandlerSign;
	private String backHandMode;
	private String destination;
	private boolean ignorePermission;
	private String signature;

	/** The task to finish (blank for a batch). */
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** The tasks of a batch, comma-separated (blank for a single task). */
	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	/** The alias of a custom action (with the action {@code custom}). */
	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	/** The users chosen for the next nodes: JSON object of node id to a list of users. */
	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	/** For a trigger: whether the triggered process starts once per user ({@code true}/{@code false}). */
	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	/** For a trigger: the users the triggered process starts for, comma-separated. */
	public String getTriggerUsers() {
		return triggerUsers;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
	}

	/** The version of the business data the user edited (0 when not known). */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/** Whether the handler signs directly (null: as the node says). */
	public Boolean getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(Boolean directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}

	/** After a reject: how the rejected node comes back (straight to the rejecting node, or along the flow). */
	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	/** The node to go to instead of the outgoing flow (a jump, or the target of a reject). */
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/** Whether the engine skips the check that the current user may handle the task. */
	public boolean isIgnorePermission() {
		return ignorePermission;
	}

	public void setIgnorePermission(boolean ignorePermission) {
		this.ignorePermission = ignorePermission;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
