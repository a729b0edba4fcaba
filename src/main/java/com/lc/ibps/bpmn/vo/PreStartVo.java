package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request that prepares a start: the definition, or the task and action whose triggered process starts, and the data. */
public class PreStartVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String defId;
	private String taskId;
	private String actionName;
	private String actionAlias;
	private String data;
	private boolean validateData;

	/** The process definition (blank: the one the task's node triggers for the action). */
	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	/** The task whose node triggers a process. */
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** The action that triggers it. */
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	/** The business data, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** Whether the data must be given. */
	public boolean isValidateData() {
		return validateData;
	}

	public void setValidateData(boolean validateData) {
		this.validateData = validateData;
	}
}
