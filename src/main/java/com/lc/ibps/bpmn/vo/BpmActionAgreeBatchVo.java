package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * The request of the agree action on several tasks.
 */
public class BpmActionAgreeBatchVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskIds;
	private String actionName;
	private String opinion;
	private String data;
	private String nodeUsers;
	private int version;
	private Boolean directHandlerSign;
	private String destination;
	private Map<String, Object> variableMap;
	private boolean isSaveBusinessData = true;
	private String signature;

	/** The tasks to handle, comma-separated. */
	public String getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(String taskIds) {
		this.taskIds = taskIds;
	}

	/** The action (an {@code ActionType} key). */
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/** The handler's opinion. */
	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	/** The business data of the form, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The users chosen for the next nodes: a JSON object of node id to a list of users. */
	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}

	/** The version of the business data the user edited (0 when not known). */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/** Whether the handler signs directly (null: as the node says). */
	public Boolean getDirectHandlerSign() {
		return directHandlerSign;
	}

	public void setDirectHandlerSign(Boolean directHandlerSign) {
		this.directHandlerSign = directHandlerSign;
	}

	/** The node to go to instead of the outgoing flow (blank: along the flow). */
	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/** Process variables to set. */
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

	/** The handler's signature. */
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
