package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** A trigger flow: {@code action} at node {@code nodeId} of a definition may start {@code trigerFlowKey}. */
public class BpmTrigerFlowPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	protected String defId;
	/** A row with a key applies to every version of it. */
	protected String defKey;
	protected String nodeId;
	/** An {@code ActionType} key or the alias of a custom button. */
	protected String action;
	protected String trigerFlowKey;
	protected Date createTime;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getDefKey() {
		return defKey;
	}

	public void setDefKey(String defKey) {
		this.defKey = defKey;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTrigerFlowKey() {
		return trigerFlowKey;
	}

	public void setTrigerFlowKey(String trigerFlowKey) {
		this.trigerFlowKey = trigerFlowKey;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
