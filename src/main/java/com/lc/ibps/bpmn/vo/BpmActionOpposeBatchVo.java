package com.lc.ibps.bpmn.vo;

/** The request of the oppose action on several tasks. */
public class BpmActionOpposeBatchVo extends BpmActionBaseVo {

	private static final long serialVersionUID = 1L;

	private String taskIds;
	private String nodeUsers;
	private Boolean directHandlerSign;
	private String signature;

	/** The tasks to handle, comma-separated. */
	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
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
