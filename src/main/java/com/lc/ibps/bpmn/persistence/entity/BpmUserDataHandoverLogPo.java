/*
 * Records one run of a user data handover as a plain bean, with one getter and setter per column:
 * who handed over, to whom, which kinds of data and with what result. The detail for each kind is
 * held as JSON text in content, while types and messageTypes are flat strings. Readers must split
 * or parse these fields themselves, because nothing here checks that they agree with each other.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** The record of one user data handover that ran. */
public class BpmUserDataHandoverLogPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** Values of {@link #status}: every kind handed over, or at least one failed. */
	public static final String STATUS_SUCCESS = "success";
	/**
	 * A run that hands over some kinds but fails on one is logged with STATUS_FAILURE, so the
	 * entries in content must be read to see which kinds went through.
	 */
	public static final String STATUS_FAILURE = "failure";

	protected String handoverId;
	protected String handoverName;
	protected String handoverType;
	protected String recipientId;
	protected String recipientName;
	protected String recipientType;
	protected String messageTypes;
	/** Keys of the kinds handed over, comma-separated. */
	protected String types;
	/** Per kind: key, name, rows handed over and their names, cause of a failure (JSON array). */
	protected String content;
	protected Integer total;
	protected String status;
	protected String tenantId;
	protected String createBy;
	protected Date createTime;

	public String getHandoverId() {
		return handoverId;
	}

	public void setHandoverId(String handoverId) {
		this.handoverId = handoverId;
	}

	public String getHandoverName() {
		return handoverName;
	}

	public void setHandoverName(String handoverName) {
		this.handoverName = handoverName;
	}

	public String getHandoverType() {
		return handoverType;
	}

	public void setHandoverType(String handoverType) {
		this.handoverType = handoverType;
	}

	public String getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public String getMessageTypes() {
		return messageTypes;
	}

	public void setMessageTypes(String messageTypes) {
		this.messageTypes = messageTypes;
	}

	/**
	 * This is a flat string, so split it on commas to get the kind keys; a run over two kinds
	 * holds both keys joined by one comma.
	 */
	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	/**
	 * Returns the raw JSON string unparsed; nothing here checks that its entries match the keys
	 * listed in types.
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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
}
