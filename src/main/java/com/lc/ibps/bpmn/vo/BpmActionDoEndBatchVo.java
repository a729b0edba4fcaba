package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the end action on several tasks: ends their processes. */
public class BpmActionDoEndBatchVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskIds;
	private String actionName;
	private String endReason;

	/** The tasks to handle, comma-separated. */
	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/** Why the processes are ended. */
	public String getEndReason() {
		return endReason;
	}

	public void setEndReason(String endReason) {
		this.endReason = endReason;
	}
}
