package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the delegate action on one task: hands it to another user. */
public class BpmActionDelegateVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;
	private BpmTaskChangeVo taskChangePo;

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

	/** To whom the task goes, and why. */
	public BpmTaskChangeVo getTaskChangePo() {
		return taskChangePo;
	}

	public void setTaskChangePo(BpmTaskChangeVo taskChangePo) {
		this.taskChangePo = taskChangePo;
	}
}
