package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request that ends the processes of tasks. */
public class EndProcessVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskIds;
	private String messageType;
	private String endReason;

	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	/** The message types the users of the ended tasks are told by, comma-separated. */
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/** Why the processes are ended. */
	public String getEndReason() {
		return endReason;
	}

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}
}
