package com.lc.ibps.bpmn.api.cmd;

import java.util.Map;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.cmd.DefaultActionCmd;

/**
 * A command the engine takes for one action on a process: the action, the business key and business data it
 * carries, the instance it works on, the process variables it sets and the transit variables that live only
 * while the action runs. Read from a request body as a {@link DefaultActionCmd}.
 */
@JsonDeserialize(as = DefaultActionCmd.class)
public interface ActionCmd {

	/** The action key (an {@code ActionType} key, e.g. {@code agree}). */
	String getActionName();

	void setActionName(String actionName);

	/** The business key: the id of the business data row the process works on. */
	String getBusinessKey();

	void setBusinessKey(String businessKey);

	/** The business data, a JSON object. */
	String getBusData();

	void setBusData(String busData);

	/** The process instance id (of this service, not the engine's). */
	String getInstId();

	void setInstId(String instId);

	/** Whether the engine saves the business data the command carries (false when it was just read from its rows). */
	boolean isSaveBusinessData();

	void setSaveBusinessData(boolean saveBusinessData);

	/** Process variables: stored with the instance. */
	Map<String, Object> getVariables();

	void addVariable(String name, Object value);

	/** Transit variables: handed to the engine for this action only, never stored. */
	Map<String, Object> getTransitVars();

	void addTransitVars(String name, Object value);

	/** The transit variable of that name, or null. */
	Object getTransitVar(String name);
}
