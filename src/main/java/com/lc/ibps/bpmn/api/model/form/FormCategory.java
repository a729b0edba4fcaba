package com.lc.ibps.bpmn.api.model.form;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The kinds of form a process or a node uses; written to JSON as its value. */
public enum FormCategory {

	/** A form of the form service, bound to a business object. */
	INNER("inner"),
	URL_LOAD("urlLoad"),
	FRAME("frame"),
	NONE("none");

	private final String value;

	FormCategory(String value) {
		this.value = value;
	}

	@JsonValue
	public String value() {
		return value;
	}

	/** The kind with that value (or constant name), or null. */
	@JsonCreator
	public static FormCategory fromValue(String value) {
		for (FormCategory category : values()) {
			if (category.value.equalsIgnoreCase(value) || category.name().equals(value)) {
				return category;
			}
		}
		return null;
	}
}
