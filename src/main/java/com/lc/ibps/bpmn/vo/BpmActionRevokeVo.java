package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/** The request of the revoke action: takes back the step after the task the user handled. */
public class BpmActionRevokeVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;
	private String opinion;
	private String backHandMode;
	private String destination;
	private Map<String, Object> variableMap;
	private boolean isSaveBusinessData = true;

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

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	/** How the rejected node comes back: straight to the node that rejected, or along the flow. */
	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}

	/** The node to go to instead of the outgoing flow (blank: along the flow). */
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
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
