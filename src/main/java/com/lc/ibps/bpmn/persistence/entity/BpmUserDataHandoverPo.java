package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** One kind of data a user data handover moves; custom kinds by SQL with {@code :handoverId} and {@code :recipientId}. */
public class BpmUserDataHandoverPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** The {@link #isEnabled} of an enabled kind ({@code N} when disabled). */
	public static final String ENABLED = "Y";

	/** A {@code BpmUserDataHandoverType} key for a built-in kind. */
	protected String type;
	protected String typeName;
	/** SELECT listing the data the handing-over user holds. */
	protected String selectSql;
	/** The select field of {@link #selectSql} whose values name the data rows in the log. */
	protected String selectField;
	/** Statement handing the data to the recipient. */
	protected String updateSql;
	protected String isEnabled;
	protected Integer sn;
	protected String description;
	protected String tenantId;
	protected String createBy;
	protected Date createTime;
	protected String updateBy;
	protected Date updateTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getSelectSql() {
		return selectSql;
	}

	public void setSelectSql(String selectSql) {
		this.selectSql = selectSql;
	}

	public String getSelectField() {
		return selectField;
	}

	public void setSelectField(String selectField) {
		this.selectField = selectField;
	}

	public String getUpdateSql() {
		return updateSql;
	}

	public void setUpdateSql(String updateSql) {
		this.updateSql = updateSql;
	}

	public String getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(String isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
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
}
