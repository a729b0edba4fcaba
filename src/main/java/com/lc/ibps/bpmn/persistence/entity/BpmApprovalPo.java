/*
 * Carries one approval record of a task: where the task sits (definition, instance, node, batch),
 * who could handle it, who did and with what opinion, and when. It is a plain bean with no logic:
 * status starts at STATUS_PENDING, and nothing here checks the values or the order they are set
 * in.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/** An approval record ({@code ibps_bpm_approval}): one per task, {@code pending} until the task is handled. */
public class BpmApprovalPo extends AbstractPo implements IBpmTaskApproval {

	private static final long serialVersionUID = 1L;

	/** Value of {@link #status} while the task is open. */
	public static final String STATUS_PENDING = NodeStatus.PENDING.getKey();

	/**
	 * procDefId names one definition version and procDefKey the key all its versions share, as in
	 * BpmDefinePo.
	 */
	protected String procDefId;
	protected String procDefKey;
	protected String procInstId;
	/** The parent instance, for a sub-process. */
	protected String supInstId;
	/**
	 * Kept next to procInstId; BpmInstPo holds the same pair of ids.
	 */
	protected String bpmnInstId;
	protected String taskId;
	protected String nodeId;
	protected String taskName;
	/** Ids of the users who could handle the task, comma separated. */
	protected String qualifiedExecutor;
	/**
	 * auditor and auditorName are separate columns; nothing here keeps the name in step with the
	 * id.
	 */
	protected String auditor;
	protected String auditorName;
	protected String opinion;
	/** {@link #STATUS_PENDING}, then the action taken. */
	protected String status;
	protected Date createTime;
	protected Date completeTime;
	/** Time taken in milliseconds. */
	protected Long durMs;
	/** Batch id shared by the tasks of one multi-signer node. */
	protected String batch;
	/**
	 * Tenant the record belongs to, kept on each row.
	 */
	protected String tenantId;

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

	public String getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(String procInstId) {
		this.procInstId = procInstId;
	}

	public String getSupInstId() {
		return supInstId;
	}

	public void setSupInstId(String supInstId) {
		this.supInstId = supInstId;
	}

	public String getBpmnInstId() {
		return bpmnInstId;
	}

	public void setBpmnInstId(String bpmnInstId) {
		this.bpmnInstId = bpmnInstId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getQualifiedExecutor() {
		return qualifiedExecutor;
	}

	/**
	 * One string holding the ids, e.g. u1,u2; split on ',' to read them.
	 */
	public void setQualifiedExecutor(String qualifiedExecutor) {
		this.qualifiedExecutor = qualifiedExecutor;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public String getAuditorName() {
		return auditorName;
	}

	public void setAuditorName(String auditorName) {
		this.auditorName = auditorName;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Takes any string; it is not checked against STATUS_PENDING or other NodeStatus keys.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changing it changes this record.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Date completeTime) {
		this.completeTime = completeTime;
	}

	public Long getDurMs() {
		return durMs;
	}

	/**
	 * A Long, so null means no duration is recorded, unlike BpmExecErrPo whose int getters turn
	 * null into 0; 2.5 minutes is 150000.
	 */
	public void setDurMs(Long durMs) {
		this.durMs = durMs;
	}

	public String getBatch() {
		return batch;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
}
