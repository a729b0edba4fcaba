package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * The command of a recorded process action (table {@code ibps_bpm_exec_params}), stored as JSON so that the
 * action can be run again. Its id is the id of the {@link BpmExecErrPo} it belongs to; the record's action type
 * tells the command's class.
 */
public class BpmExecParamsPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** The command as JSON. */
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
