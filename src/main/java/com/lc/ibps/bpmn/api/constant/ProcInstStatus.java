package com.lc.ibps.bpmn.api.constant;

/** The states of a process instance; the key is what the {@code STATUS_} column holds. */
public enum ProcInstStatus {

	STATUS_DRAFT("draft", "Draft"),
	STATUS_RUNNING("running", "Running"),
	STATUS_SUSPEND("suspend", "Suspended"),
	STATUS_END("end", "Ended"),
	STATUS_MANUAL_END("manualend", "Ended by hand");

	private final String key;
	private final String value;

	ProcInstStatus(String key, String value) {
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
