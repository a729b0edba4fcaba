// Stand-in for the BPM engine's form models: the form set on a definition, and the form a start or an instance shows.
package com.lc.ibps.bpmn.engine;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.node.IExtForm;

/** A form: kind, id, key (its value on a definition: form key or URL), name, source and definition data (JSON). */
public class EngineFormModel implements IFormModel, IExtForm {

	private final FormCategory type;
	private final String id;
	private final String key;
	private final String name;
	private final String formSource;
	private final String formData;

	public EngineFormModel(FormCategory type, String id, String key, String name, String formSource, String formData) {
		this.type = type;
		this.id = id;
		this.key = key;
		this.name = name;
		this.formSource = formSource;
		this.formData = formData;
	}

	@Override
	public FormCategory getType() {
		return type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getFormValue() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFormSource() {
		return formSource;
	}

	@Override
	public String getFormData() {
		return formData;
	}
}
