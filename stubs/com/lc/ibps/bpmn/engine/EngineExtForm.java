// Stand-in for the BPM engine's form setting model: the form set on a process definition.
package com.lc.ibps.bpmn.engine;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;

/** A form set on a definition: its kind and value (the form key of an inner form, the URL of the others). */
public class EngineExtForm implements IExtForm, Serializable {

	private static final long serialVersionUID = 1L;

	private final FormCategory type;
	private final String formValue;

	public EngineExtForm(FormCategory type, String formValue) {
		this.type = type;
		this.formValue = formValue;
	}

	@Override
	public FormCategory getType() {
		return type;
	}

	@Override
	public String getFormValue() {
		return formValue;
	}
}
