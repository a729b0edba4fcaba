package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request that starts a process for one business data record. */
public class BusDataStartVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String flowKey;
	private String pk;
	private String data;

	public String getFlowKey() {
		return flowKey;
	}

	public void setFlowKey(String flowKey) {
		this.flowKey = flowKey;
	}

	/** The id of the business data record (the business key). */
	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	/** The business data, a JSON object. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
