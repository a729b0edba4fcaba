package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** One start of a batch from sub-table rows: the process, the row and its data. */
public class SubDefDataStartVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String defKey;
	private String pk;
	private String boData;
	private String nodeUsers;

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	/** The id of the business data record (the business key). */
	public String getPk() {
		return pk;
	}

	public void setPk(String pk) {
		this.pk = pk;
	}

	/** The business data, a JSON object. */
	public String getBoData() {
		return boData;
	}

	public void setBoData(String boData) {
		this.boData = boData;
	}

	/** The users chosen for the next nodes: a JSON object of node id to a list of users. */
	public String getNodeUsers() {
		return nodeUsers;
	}

	public void setNodeUsers(String nodeUsers) {
		this.nodeUsers = nodeUsers;
	}
}
