package com.lc.ibps.bpmn.api.constant;

/** The actions on a process; the key is the action name a command carries. */
public enum ActionType {

	START("start", "Start"),
	AGREE("agree", "Agree"),
	OPPOSE("oppose", "Oppose"),
	ABANDON("abandon", "Abstain"),
	REJECT("reject", "Reject"),
	REJECT_TO_START("reject_to_start", "Reject to the starter"),
	REJECT_TO_PREVIOUS("reject_to_previous", "Reject to the previous step"),
	REVOKE("revoke", "Revoke"),
	END("end", "End"),
	DELEGATE("delegate", "Delegate"),
	CIRCULATE("circulate", "Circulate"),
	SAVE("save", "Save"),
	SUSPEND("suspend", "Suspend"),
	RECOVER("recover", "Recover"),
	LOCK("lock", "Lock"),
	TRIGGER("trigger", "Trigger a process"),
	CUSTOM("custom", "Custom");

	private final String key;
	private final String value;

	ActionType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** The action with that key, or null. */
	public static ActionType fromKey(String key) {
		for (ActionType type : values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return null;
	}
}
