package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the end action on one task: ends its process. */
public class BpmActionDoEndVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;
	private String endReason;
	private String messageType;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/** Why the process is ended. */
	public String getEndReason() {
		return endReason;
	}

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}

	/** The message types the users of the ended tasks are told by, comma-separated. */
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
}
