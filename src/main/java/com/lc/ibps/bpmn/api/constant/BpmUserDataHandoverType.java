package com.lc.ibps.bpmn.api.constant;

/** The built-in kinds of user data a handover moves; records of these types cannot be removed. */
public enum BpmUserDataHandoverType {

	TASK("task", "Pending tasks"),
	DEFINE("define", "Node users of process definitions");

	private final String key;
	private final String value;

	BpmUserDataHandoverType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** Whether the type is a built-in one. */
	public static boolean contains(String type) {
		for (BpmUserDataHandoverType value : values()) {
			if (value.key.equals(type)) {
				return true;
			}
		}
		return false;
	}
}
