package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/** A failed or waiting asynchronous process action; its command is the {@link BpmExecParamsPo} of the same id. */
public class BpmExecErrPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	/** Kind of record: {@code bpmInst} (an instance action) or {@code task} (a task action). */
	protected String errType;
	/** The action to run again, e.g. {@code startProcInst}, {@code saveDraft}, {@code finishTask}. */
	protected String actionType;
	protected String procDefId;
	protected String proInstId;
	protected String taskId;
	protected String subject;
	/** A {@code BpmnAsyncStatus} value. */
	protected String status;
	/** State code of the last attempt (a {@code StateEnum} code). */
	protected Integer retCode;
	protected String retMsg;
	protected Integer repeatTimes;
	protected String tenantId;
	/** The user who asked for the action; it is run again as this user. */
	protected String createBy;
	protected Date createTime;
	protected Date updateTime;

	public String getErrType() {
		return errType;
	}

	public void setErrType(String errType) {
		this.errType = errType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProInstId() {
		return proInstId;
	}

	public void setProInstId(String proInstId) {
		this.proInstId = proInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The state code of the last attempt; 0 when none is recorded. */
	public int getRetCode() {
		return retCode == null ? 0 : retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	/** How often the action was tried again; 0 when none is recorded. */
	public int getRepeatTimes() {
		return repeatTimes == null ? 0 : repeatTimes;
	}

	public void setRepeatTimes(int repeatTimes) {
		this.repeatTimes = repeatTimes;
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

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
