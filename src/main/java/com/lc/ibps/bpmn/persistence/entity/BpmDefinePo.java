package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** One version of a process definition; its BPMN XML is the {@link BpmDefineXmlPo} of the same id. */
public class BpmDefinePo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** Status of a definition that can be started. */
	public static final String STATUS_DEPLOY = "deploy";
	/** Value of {@link #isMain} for the main (current) version of a key. */
	public static final String MAIN_YES = "Y";

	protected String name;
	/** Shared by all versions of the definition. */
	protected String defKey;
	protected String desc;
	/** {@code deploy}, {@code draft}, {@code forbidden}... */
	protected String status;
	protected Integer version;
	/** {@code Y} for the version started by key, {@code N} for the others. */
	protected String isMain;
	/** Key of the global form of the process. */
	protected String formKey;
	protected String bpmnDefId;
	protected String createBy;
	protected Date createTime;
	protected String updateBy;
	protected Date updateTime;
	protected String tenantId;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getIsMain() {
		return isMain;
	}

	public void setIsMain(String isMain) {
		this.isMain = isMain;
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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
