package com.lc.ibps.bpmn.model.statistics.handover;

import java.io.Serializable;

/** One user data handover as the handover domain runs it, with extra data of type {@code T}. */
public class DefaultHandoverMessage<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String handoverId;
	private String handoverType;
	private String recipientId;
	private String recipientType;
	private String messageTypes;
	private String tenantId;
	private T data;

	/** The id of the party handing over. */
	public String getHandoverId() {
		return handoverId;
	}

	public void setHandoverId(String handoverId) {
		this.handoverId = handoverId;
	}

	/** The kind of the party handing over (e.g. {@code employee}). */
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

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	/** The message types both are told by, comma-separated. */
	public String getMessageTypes() {
		return messageTypes;
	}

	public void setMessageTypes(String messageTypes) {
		this.messageTypes = messageTypes;
	}

	/** The tenant the handover runs for (null without tenancy). */
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
