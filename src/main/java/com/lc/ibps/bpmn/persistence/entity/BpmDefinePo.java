package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** One version of a process definition; its BPMN XML is the {@link BpmDefineXmlPo} of the same id. */
public class BpmDefinePo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** Status of a definition that can be started. */
	public static final String STATUS_DEPLOY = "deploy";
	/** Value of the column {@code IS_MAIN_} for the main (current) version of a key ({@code N} for the others). */
	public static final String MAIN_YES = "Y";

	protected String name;
	/** Shared by all versions of the definition. */
	protected String defKey;
	/** {@code deploy}, {@code draft}, {@code forbidden}... */
	protected String status;
	/** Key of the global form of the process. */
	protected String formKey;
	protected String bpmnDefId;
	protected String createBy;

	/** The definition id: the row id. */
	public String getDefId() {
		return id;
	}

	public void setDefId(String defId) {
		this.id = defId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}
}
