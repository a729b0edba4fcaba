package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** The command of a recorded process action as JSON; its id is that of its {@link BpmExecErrPo}. */
public class BpmExecParamsPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	protected String params;
	protected Date createTime;

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
