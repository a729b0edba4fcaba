package com.lc.ibps.bpmn.vo;

import java.io.Serializable;
import java.util.Map;

/** The fields the requests of the handling actions (agree, oppose, abstain, reject) have in common. */
public class BpmActionBaseVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String actionName;
	private String opinion;
	private String data;
	private int version;
	private String destination;
	private Map<String, Object> variableMap;
	private boolean isSaveBusinessData = true;

	/** The action (an {@code ActionType} key). */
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

	/** The business data of the form, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The version of the business data the user edited (0 when not known). */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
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
