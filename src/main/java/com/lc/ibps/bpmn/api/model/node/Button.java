package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/** A button a node's form shows: its label, its action (an {@code ActionType} key or alias) and its place. */
public class Button implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String alias;
	private int sn;

	public Button() {
	}

	public Button(String name, String alias, int sn) {
		this.name = name;
		this.alias = alias;
		this.sn = sn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}
}
