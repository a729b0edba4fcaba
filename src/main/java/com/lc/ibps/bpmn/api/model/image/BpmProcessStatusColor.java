package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

/** One entry of the diagram's legend: a node state and its colour. */
public class BpmProcessStatusColor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;
	private String name;
	private String color;

	public BpmProcessStatusColor() {
	}

	public BpmProcessStatusColor(String status, String name, String color) {
		this.status = status;
		this.name = name;
		this.color = color;
	}

	/** The node state key (a {@code NodeStatus} key). */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
