package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/** The request that saves the form data of a task without handling it. */
public class BpmActionSaveVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String data;
	private Map<String, Object> variableMap;
	private boolean isSaveBusinessData = true;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** The business data of the form, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Map<String, Object> getVariableMap() {
		return variableMap;
	}

	public void setVariableMap(Map<String, Object> variableMap) {
		this.variableMap = variableMap;
	}

	/** Whether the business data is saved (default true). */
	public boolean getIsSaveBusinessData() {
		return isSaveBusinessData;
	}

	public void setIsSaveBusinessData(boolean isSaveBusinessData) {
		this.isSaveBusinessData = isSaveBusinessData;
	}
}
