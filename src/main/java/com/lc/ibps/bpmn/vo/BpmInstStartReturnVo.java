package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** What a start returns for one started instance: its id, the engine's instance id and its business key. */
public class BpmInstStartReturnVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bpmnInstId;
	private String bizKey;

	public BpmInstStartReturnVo() {
	}

	public BpmInstStartReturnVo(String id, String bpmnInstId, String bizKey) {
		this.id = id;
		this.bpmnInstId = bpmnInstId;
		this.bizKey = bizKey;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}
}
