package com.lc.ibps.bpmn.persistence.model;

import java.io.Serializable;

/** The request that adds users to the countersign of a task's node. */
public class DoAddSignTaskVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String addSignTaskUserId;
	private String messageType;
	private String addReason;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** The users to add, comma-separated. */
	public String getAddSignTaskUserId() {
		return addSignTaskUserId;
	}

	public void setAddSignTaskUserId(String addSignTaskUserId) {
		this.addSignTaskUserId = addSignTaskUserId;
	}

	/** The message types they are told by, comma-separated. */
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getAddReason() {
		return addReason;
	}

	public void setAddReason(String addReason) {
		this.addReason = addReason;
	}
}
