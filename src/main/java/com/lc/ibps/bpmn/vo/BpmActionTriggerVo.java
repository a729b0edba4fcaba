package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/** The request of the trigger action on one task: starts the process its node triggers for that action. */
public class BpmActionTriggerVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;
	private String actionAlias;
	private String data;
	private String triggerMultiInstance;
	private String triggerUsers;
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

	/** The alias of a custom action (with the action {@code custom}). */
	public String getActionAlias() {
		return actionAlias;
	}

	public void setActionAlias(String actionAlias) {
		this.actionAlias = actionAlias;
	}

	/** The business data of the form, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** Whether the triggered process starts once per user ({@code true}/{@code false}). */
	public String getTriggerMultiInstance() {
		return triggerMultiInstance;
	}

	public void setTriggerMultiInstance(String triggerMultiInstance) {
		this.triggerMultiInstance = triggerMultiInstance;
	}

	/** The users the triggered process starts for, comma-separated. */
	public String getTriggerUsers() {
		return triggerUsers;
	}

	public void setTriggerUsers(String triggerUsers) {
		this.triggerUsers = triggerUsers;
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
