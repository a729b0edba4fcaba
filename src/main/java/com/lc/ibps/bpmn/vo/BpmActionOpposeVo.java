package com.lc.ibps.bpmn.vo;

/** The request of the oppose action on one task. */
public class BpmActionOpposeVo extends BpmActionBaseVo {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String nodeUsers;
	private Boolean directHandlerSign;
	private String signature;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** The users chosen for the next nodes: a JSON object of node id to a list of users. */
	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	/** Whether the handler signs directly (null: as the node says). */
	public Boolean getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(Boolean directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
