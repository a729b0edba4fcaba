package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the recover action on several tasks. */
public class BpmActionRecoverBatchVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskIds;
	private String actionName;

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
}
