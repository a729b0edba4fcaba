package com.lc.ibps.bpmn.api.model.form;

/** The form a process shows at a node or instance. */
public interface IFormModel {

	FormCategory getType();

	String getId();

	String getKey();

	String getName();

	/** Where the form comes from, for the form permission check. */
	String getFormSource();

	/** The form definition data (JSON). */
	String getFormData();
}
