// Stands in for the platform's form service: the forms it holds, read from forms.json beside this class.
package com.lc.ibps.form.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/** The forms of the form-service stand-in, loaded once from {@code forms.json}. */
@Component
public class FormStore {

	private static final String DATA_FILE = "com/lc/ibps/form/service/forms.json";

	private final List<FormDef> forms;

	public FormStore() {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try (InputStream in = FormStore.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
			if (in == null) {
				throw new IllegalStateException("Missing form data file " + DATA_FILE);
			}
			this.forms = mapper.readValue(in, FormFile.class).getForms();
		} catch (IOException e) {
			throw new IllegalStateException("Unreadable form data file " + DATA_FILE, e);
		}
	}

	/** An error result with that cause. */
	static <T> APIResult<T> error(String cause) {
		APIResult<T> result = new APIResult<T>();
		result.setState(StateEnum.ERROR.getCode());
		result.setMessage(StateEnum.ERROR.getText());
		result.setCause(cause);
		return result;
	}

	/** The form with this key, or null. */
	public FormDef getByKey(String formKey) {
		for (FormDef form : forms) {
			if (form.getKey().equals(formKey)) {
				return form;
			}
		}
		return null;
	}

	/** The form with this id (or, failing that, this key), or null. */
	public FormDef getById(String formId) {
		for (FormDef form : forms) {
			if (form.getId().equals(formId)) {
				return form;
			}
		}
		return getByKey(formId);
	}

	/** The business object with this code and version (any version when null), or null. */
	public BoDefPo getBoDef(String code, Integer version) {
		for (FormDef form : forms) {
			BoDefPo bo = form.getBo();
			if (bo != null && bo.getCode().equals(code) && (version == null || version.equals(bo.getVersion()))) {
				return bo;
			}
		}
		return null;
	}

	public static class FormFile {
		private List<FormDef> forms = new ArrayList<FormDef>();

		public List<FormDef> getForms() {
			return forms;
		}

		public void setForms(List<FormDef> forms) {
			this.forms = forms;
		}
	}

	public static class FormDef {
		private String id;
		private String key;
		private String name;
		private String formSource;
		private BoDefPo bo;
		private List<FieldDef> fields = new ArrayList<FieldDef>();
		/** Rights overriding the field defaults: process key, then node id, then field key to right. */
		private Map<String, Map<String, Map<String, String>>> nodeRights = new LinkedHashMap<String, Map<String, Map<String, String>>>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFormSource() {
			return formSource;
		}

		public void setFormSource(String formSource) {
			this.formSource = formSource;
		}

		public BoDefPo getBo() {
			return bo;
		}

		public void setBo(BoDefPo bo) {
			this.bo = bo;
		}

		public List<FieldDef> getFields() {
			return fields;
		}

		public void setFields(List<FieldDef> fields) {
			this.fields = fields;
		}

		public Map<String, Map<String, Map<String, String>>> getNodeRights() {
			return nodeRights;
		}

		public void setNodeRights(Map<String, Map<String, Map<String, String>>> nodeRights) {
			this.nodeRights = nodeRights;
		}
	}

	/** A field with its default right: {@code e} edit, {@code r} read, {@code h} hidden. */
	public static class FieldDef {
		private String key;
		private String label;
		private String type;
		private String right = "e";
		private boolean required;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getRight() {
			return right;
		}

		public void setRight(String right) {
			this.right = right;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}
	}
}
