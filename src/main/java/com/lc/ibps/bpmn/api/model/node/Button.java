package com.lc.ibps.bpmn.api.model.node;

import java.io.Serializable;

/**
 * A button a node shows on its form: its label, the action it runs (an {@code ActionType} key, or the alias of
 * a custom action) and its place.
 */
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

	/** The place of the button among the node's buttons. */
	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}
}
