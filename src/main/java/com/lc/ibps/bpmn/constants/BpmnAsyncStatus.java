package com.lc.ibps.bpmn.constants;

/**
 * The states of an asynchronous engine job (a row of {@code ibps_bpm_exec_err}): waiting to be run, being run
 * ({@code N}; a restart finds rows left in it and marks them failed), failed.
 */
public enum BpmnAsyncStatus {

	PENDDING("P", "Waiting"),
	EXECUTING("N", "Being executed"),
	FAILURE("F", "Failed");

	private final String value;
	private final String label;

	BpmnAsyncStatus(String value, String label) {
		this.value = value;
		this.label = label;
	}

	/** The value stored in the {@code STATUS_} column. */
	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/** The state with that value (or that constant name). */
	public static BpmnAsyncStatus to(String value) {
		for (BpmnAsyncStatus status : values()) {
			if (status.value.equals(value) || status.name().equals(value)) {
				return status;
			}
		}
		throw new IllegalArgumentException("Unknown async status: " + value);
	}
}
