package com.lc.ibps.bpmn.persistence.model;

import java.io.Serializable;

/** The request for the approval history of an instance: by its id, a task of it, or definition and business key. */
public class FlowHistoryVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String instId;
	private String taskId;
	private String defKey;
	private String bizKey;
	private boolean ignoreInstIdNull;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	/** Whether an unknown instance gives a warning instead of an error. */
	public boolean isIgnoreInstIdNull() {
		return ignoreInstIdNull;
	}

	public void setIgnoreInstIdNull(boolean ignoreInstIdNull) {
		this.ignoreInstIdNull = ignoreInstIdNull;
	}
}
