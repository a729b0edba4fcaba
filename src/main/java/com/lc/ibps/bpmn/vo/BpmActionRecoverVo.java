package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the recover action on one task: resumes its suspended process. */
public class BpmActionRecoverVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;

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
}
