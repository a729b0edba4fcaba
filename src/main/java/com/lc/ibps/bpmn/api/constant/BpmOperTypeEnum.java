package com.lc.ibps.bpmn.api.constant;

/** The kinds of operation the instance operation log records. */
public enum BpmOperTypeEnum {

	FLOW_IMAGE("flowimage", "View the diagram");

	private final String key;
	private final String value;

	BpmOperTypeEnum(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
