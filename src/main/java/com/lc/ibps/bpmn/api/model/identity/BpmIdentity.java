package com.lc.ibps.bpmn.api.model.identity;

import java.io.Serializable;

/** A party a node's tasks go to: a user, or a group of users given by its type. */
public class BpmIdentity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TYPE_USER = "user";

	private String id;
	private String name;
	private String type;

	public BpmIdentity() {
	}

	public BpmIdentity(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** {@link #TYPE_USER}, or the kind of group ({@code org}, {@code role}, {@code position}). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
