package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of a user data handover: whose BPM data goes to whom, which data, and how both are told. */
public class BpmUserDataHandoverVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String handoverId;
	private String handoverType;
	private String recipientId;
	private String recipientType;
	private String messageTypes;
	private String handoverScope;

	/** The id of the party handing over. */
	public String getHandoverId() {
		return handoverId;
	}

	public void setHandoverId(String handoverId) {
		this.handoverId = handoverId;
	}

	/** The kind of that party (e.g. {@code employee}). */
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

	/** Which data: the handover records (ids, comma-separated) to run; blank for all enabled ones. */
	public String getHandoverScope() {
		return handoverScope;
	}

	public void setHandoverScope(String handoverScope) {
		this.handoverScope = handoverScope;
	}
}
