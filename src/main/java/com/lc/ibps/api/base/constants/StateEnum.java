/*
 * Pairs each result state of the service with a numeric code and a message text. Codes group by
 * area: 200, 300 and 500 are general outcomes, the 60000s workflow, the 60100s task handling, the
 * 60200s user data handover, and 62000 and 62001 required functions or infoboxes.
 */
package com.lc.ibps.api.base.constants;

/**
 * Result states of the service: a numeric code (the {@code state} of an {@code APIResult}) and its text.
 * A text with {@code %s} is a {@link String#format} pattern; one with <code>{}</code> a template for its code.
 */
public enum StateEnum {

	SUCCESS(200, "Success"),
	WARN(300, "Partly done"),
	ERROR(500, "System error"),
	ERROR_BPMN(60000, "Workflow error"),
	/**
	 * For example, String.format(getText(), "leave") gives "The process definition with key
	 * [leave] does not exist".
	 */
	ERROR_BPMN_NOT_EXISTED_KEY(60001, "The process definition with key [%s] does not exist"),
	ERROR_BPMN_INST_APPROVED(60002, "The process instance has been approved already"),
	ERROR_BPMN_INST_ID(60003, "The process instance id is missing or unknown"),
	ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED(60004, "No triggered process is configured"),
	ERROR_BPMN_INST_NOT_SUPPORT_CONFIGURE_MULTIPLE_TRIGGER_PROCESSES(60005, "Several triggered processes are configured; only one is supported"),
	ERROR_BPMN_TASK(60100, "Task handling failed"),
	ERROR_BPMN_LOCKED_TASK(60101, "The task is locked by another user"),
	ERROR_BPMN_SUSPEND_TASK(60102, "The task is suspended"),
	ERROR_BPMN_PERMISSION_TASK(60103, "No permission to handle the task"),
	ERROR_BPMN_NO_TASK(60104, "The task [%s] does not exist or has been handled"),
	ERROR_BPMN_HANDLING_TASK(60105, "The task is being handled"),
	ERROR_BPMN_USER_DATA_HANDOVER(60200, "User data handover failed"),
	ERROR_BPMN_USER_DATA_HANDOVER_LOG(60201, "User data handover log failed"),
	ERROR_BPMN_USER_NOT_EQUAL(60202, "The user handing over and the recipient must differ"),
	ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE(60203, "The built-in handover type [%s] cannot be changed"),
	ERROR_PARTY_PARAMETER_EMPTY(61000, "Parameter [%s] is empty"),
	/**
	 * String.format does not treat {} as a placeholder, so formatting this text leaves the {} as
	 * it is.
	 */
	ERROR_FUNCTION_REQUIRED(62000, "[{}] a function is required"),
	ERROR_INFOBOX_REQUIRED(62001, "[{}] an infobox is required");

	/**
	 * The codes as listed are all distinct, but nothing checks that a new constant keeps them so.
	 */
	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
