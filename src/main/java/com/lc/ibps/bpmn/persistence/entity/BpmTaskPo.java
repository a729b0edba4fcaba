/*
 * Holds one open task of a process instance as a plain bean, with a getter and setter per column,
 * and the engine sees it through IBpmTask. BpmTaskRepository reads and deletes these rows. Who may
 * take the task depends on executor, and while that is blank, on the candidate rows keyed on the
 * task id.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/** An open task of a process instance; finished tasks are deleted and kept as {@link BpmApprovalPo} rows. */
public class BpmTaskPo extends AbstractPo implements IBpmTask {

	private static final long serialVersionUID = 1L;

	/** Values of {@link #suspendState}. */
	public static final int SUSPEND_STATE_ACTIVE = 1;
	/**
	 * suspendState is an Integer, so a row whose state was never set holds null, which matches
	 * neither of these values.
	 */
	public static final int SUSPEND_STATE_SUSPENDED = 2;

	protected String name;
	protected String nodeId;
	/**
	 * BpmTaskRepository finds and deletes open tasks by this column, either for one instance or
	 * for many through an IN list.
	 */
	protected String procInstId;
	protected String procDefId;
	protected String procDefKey;
	protected String procDefName;
	protected String subject;
	protected String bpmnDefId;
	protected String bpmnInstId;
	/** The user the task belongs to (kept on delegation). */
	protected String ownerId;
	/** The user who handles the task; blank while only candidates ({@link BpmTaskAssignPo}) may take it. */
	protected String executor;
	protected String status;
	/** The user who locked the task; blank when not locked. */
	protected String lockUser;
	/**
	 * BpmTaskRepository lists tasks by this time and then by id, so tasks created in the same
	 * instant still come back in a fixed order.
	 */
	protected Date createTime;
	protected Integer suspendState;
	protected String tenantId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}

	public String getProcDefName() {
		return procDefName;
	}

	public void setProcDefName(String procDefName) {
		this.procDefName = procDefName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	public void setBpmnDefId(String bpmnDefId) {
		this.bpmnDefId = bpmnDefId;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * BpmTaskRepository treats both null and an empty string as no executor; in that case a user
	 * holds the task only through a candidate row.
	 */
	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * BpmTaskRepository.isLock reads a blank value or "0" as unlocked, so storing either one
	 * releases the lock.
	 */
	public String getLockUser() {
		return lockUser;
	}

	public void setLockUser(String lockUser) {
		this.lockUser = lockUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Integer getSuspendState() {
		return suspendState;
	}

	public void setSuspendState(Integer suspendState) {
		this.suspendState = suspendState;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
