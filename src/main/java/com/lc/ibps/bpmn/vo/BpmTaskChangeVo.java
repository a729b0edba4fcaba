package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** A change of a task's handler (a delegation): the new handler and the reason. */
public class BpmTaskChangeVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String executorId;
	private String comment;

	/** The id of the user the task goes to. */
	public String getExecutorId() {
		return executorId;
	}

	public void setExecutorId(String executorId) {
		this.executorId = executorId;
	}

	/** Why the task is handed on. */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
