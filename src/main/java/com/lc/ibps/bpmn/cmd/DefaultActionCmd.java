package com.lc.ibps.bpmn.cmd;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/** The plain action command, base of the start and task commands; carries what running it on another thread needs. */
@JsonDeserialize
public class DefaultActionCmd implements ActionCmd, Serializable {

	private static final long serialVersionUID = 1L;

	private String actionName;
	private String businessKey;
	private String busData;
	private String instId;
	private boolean saveBusinessData = true;
	private Map<String, Object> variables = new LinkedHashMap<>();
	private Map<String, Object> transitVars = new LinkedHashMap<>();
	private Map<String, String> mdc;

	@Override
	public String getActionName() {
		return actionName;
	}

	@Override
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String getBusinessKey() {
		return businessKey;
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	@Override
	public String getBusData() {
		return busData;
	}

	@Override
	public void setBusData(String busData) {
		this.busData = busData;
	}

	@Override
	public String getInstId() {
		return instId;
	}

	@Override
	public void setInstId(String instId) {
		this.instId = instId;
	}

	@Override
	public boolean isSaveBusinessData() {
		return saveBusinessData;
	}

	@Override
	public void setSaveBusinessData(boolean saveBusinessData) {
		this.saveBusinessData = saveBusinessData;
	}

	@Override
	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables == null ? new LinkedHashMap<>() : new LinkedHashMap<>(variables);
	}

	/** Read when the command is written as JSON (a record to run it again, one command per task of a batch). */
	public Map<String, Object> getTransitVars() {
		return transitVars;
	}

	public void setTransitVars(Map<String, Object> transitVars) {
		this.transitVars = transitVars == null ? new LinkedHashMap<>() : new LinkedHashMap<>(transitVars);
	}

	@Override
	public void addTransitVars(String name, Object value) {
		transitVars.put(name, value);
	}

	@Override
	public Object getTransitVar(String name) {
		return transitVars.get(name);
	}

	/** The logging MDC of the thread that made the command. */
	public Map<String, String> getMDC() {
		return mdc;
	}

	public void setMDC(Map<String, String> mdc) {
		this.mdc = mdc;
	}

	/** The request attributes of the thread that made the command: not kept, the work on another thread needs none. */
	@JsonIgnore
	public void setServletRequestAttributes(ServletRequestAttributes servletRequestAttributes) {
	}
}
