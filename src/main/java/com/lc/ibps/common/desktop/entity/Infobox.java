package com.lc.ibps.common.desktop.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;

/**
 * One box of the dashboard: its alias (which box), the number of its items and the latest of them, and a
 * message when it could not be filled (failure or timeout). It carries the context of the request it was built
 * for, which the worker that fills it installs on its own thread; the context is not shown.
 */
public class Infobox {

	private String alias;
	private int count;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private String message;
	private ContextBaseModelVo contextVo;

	public Infobox(String alias, ContextBaseModelVo contextVo) {
		this.alias = alias;
		this.contextVo = contextVo;
	}

	public String getAlias() {
		return alias;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** The latest items, newest first. */
	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	/** Why the box is not filled; null when it is. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@JsonIgnore
	public ContextBaseModelVo getContextVo() {
		return contextVo;
	}
}
