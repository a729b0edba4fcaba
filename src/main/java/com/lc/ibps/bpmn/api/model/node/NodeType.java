package com.lc.ibps.bpmn.api.model.node;

/** The kinds of node of a process definition; the key is the BPMN element name. */
public enum NodeType {

	START("startEvent"),
	USER_TASK("userTask"),
	EXCLUSIVE_GATEWAY("exclusiveGateway"),
	PARALLEL_GATEWAY("parallelGateway"),
	INCLUSIVE_GATEWAY("inclusiveGateway"),
	END("endEvent");

	private final String key;

	NodeType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The kind with that key, or null. */
	public static NodeType fromKey(String key) {
		for (NodeType type : values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return null;
	}
}
