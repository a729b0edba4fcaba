package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** A candidate of an open task; a task without an executor may be taken by any of its candidates. */
public class BpmTaskAssignPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** Value of {@link #type} for a candidate user. */
	public static final String TYPE_USER = "user";

	protected String taskId;
	protected String procInstId;
	/** Kind of the candidate: user, org, role... */
	protected String type;
	protected String executor;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}
}
