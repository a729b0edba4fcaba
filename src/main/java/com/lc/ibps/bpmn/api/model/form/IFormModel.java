package com.lc.ibps.bpmn.api.model.form;

/**
 * The form a process shows at a node or instance: its kind, id, key and name, where it comes from, and the
 * form data (definition JSON) the form service gave for it.
 */
public interface IFormModel {

	FormCategory getType();

	String getId();

	/** The form key. */
	String getKey();

	String getName();

	/** Where the form comes from (whose form definition it is), for the form permission check. */
	String getFormSource();

	/** The form definition data (JSON). */
	String getFormData();
}
