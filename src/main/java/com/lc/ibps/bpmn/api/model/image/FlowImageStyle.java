/*
 * Carries the drawing of one diagram node as a Serializable bean. It can be built empty and filled
 * through setters, or built in one step with all four values.
 */
package com.lc.ibps.bpmn.api.model.image;

import java.io.Serializable;

/** How the diagram draws one node of an instance: its state and colours. */
public class FlowImageStyle implements Serializable {

	/**
	 * Fixed serialization version. Changing it makes earlier serialized styles fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String status;
	private String statusName;
	/**
	 * Both colours are plain strings, and nothing here checks their format.
	 */
	private String borderColor;
	private String fillColor;

	public FlowImageStyle() {
	}

	/**
	 * The arguments run status, status name, border colour, fill colour. The two colours are both
	 * Strings, so swapping them still compiles.
	 */
	public FlowImageStyle(String status, String statusName, String borderColor, String fillColor) {
		this.status = status;
		this.statusName = statusName;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
	}

	/** The node state key (a {@code NodeStatus} key). */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getFillColor() {
		return fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}
}
