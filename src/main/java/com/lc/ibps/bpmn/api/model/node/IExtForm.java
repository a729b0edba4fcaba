package com.lc.ibps.bpmn.api.model.node;

import com.lc.ibps.bpmn.api.model.form.FormCategory;

/** A form set on a process definition or node: its kind and its value (form key or URL). */
public interface IExtForm {

	FormCategory getType();

	String getFormValue();
}
