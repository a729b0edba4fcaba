package com.lc.ibps.bpmn.api.cmd;

import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.cmd.DefaultActionCmd;

/** A command the engine takes for one action on a process; read from JSON as a {@link DefaultActionCmd}. */
@JsonDeserialize(as = DefaultActionCmd.class)
public interface ActionCmd {

	/** The action key (an {@code ActionType} key). */
	String getActionName();

	void setActionName(String actionName);

	/** The id of the business data row the process works on. */
	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getBusData();

	void setBusData(String busData);

	String getInstId();

	void setInstId(String instId);

	/** Whether the engine saves the business data the command carries. */
	boolean isSaveBusinessData();

	void setSaveBusinessData(boolean saveBusinessData);

	Map<String, Object> getVariables();

	/** Adds a transit variable: handed to the engine for this action only, not kept as a process variable. */
	void addTransitVars(String name, Object value);

	Object getTransitVar(String name);
}
