package com.lc.ibps.bpmn.api.constant;

/** The states of a node of an instance; a node handled by an action takes the state with the action's key. */
public enum NodeStatus {

	INIT("init", "Not reached"),
	PENDING("pending", "Waiting"),
	SAVE("save", "Saved"),
	AGREE("agree", "Agreed"),
	OPPOSE("oppose", "Opposed"),
	ABANDON("abandon", "Abstained"),
	REJECT("reject", "Rejected"),
	REJECT_TO_START("reject_to_start", "Rejected to the starter"),
	REJECT_TO_PREVIOUS("reject_to_previous", "Rejected to the previous step"),
	REVOKE("revoke", "Revoked"),
	DELEGATE("delegate", "Delegated"),
	SUSPEND("suspend", "Suspended"),
	SKIP("skip", "Skipped"),
	END("end", "Ended"),
	MANUAL_END("manualend", "Ended by hand");

	private final String key;
	private final String value;

	NodeStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The state with that key, or null. */
	public static NodeStatus fromKey(String key) {
		for (NodeStatus status : values()) {
			if (status.key.equals(key)) {
				return status;
			}
		}
		return null;
	}
}
