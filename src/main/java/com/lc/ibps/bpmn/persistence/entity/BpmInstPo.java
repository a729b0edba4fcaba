/*
 * Holds one process instance row: its subject, the definition version and key it runs, its form
 * data key, status and timing, the engine ids and parent link, and its tenant. Besides the stored
 * columns it carries five comma-separated display fields, curTaskIds to curUserNames, filled by
 * BpmInstBuilder.build from the instance's tasks; they stay as they were when build is not called
 * or finds no task. BpmInstHisPo extends this class and copies an instance through its properties,
 * so a field added here reaches the history row only if it has a getter and setter.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/** A running, draft or suspended process instance ({@code ibps_bpm_inst}); ended ones move to {@link BpmInstHisPo}. */
public class BpmInstPo extends AbstractPo implements IBpmProcInst {

	private static final long serialVersionUID = 1L;

	protected String subject;
	/**
	 * procDefId identifies one BpmDefinePo version by its row id, and procDefKey the key shared by
	 * all versions.
	 */
	protected String procDefId;
	protected String procDefKey;
	protected String procDefName;
	/** The id of the form data of the instance. */
	protected String bizKey;
	protected String formKey;
	/** A {@code ProcInstStatus} key. */
	protected String status;
	/** How an ended instance ended (the last action). */
	protected String resultType;
	/**
	 * createBy and creator are separate columns; nothing here keeps them in step.
	 */
	protected String createBy;
	protected String creator;
	protected Date createTime;
	protected String updateBy;
	protected Date updateTime;
	/**
	 * duration is in milliseconds, so a run of 2.5 hours is 9000000.
	 */
	protected Date endTime;
	/** Run time in milliseconds, set when it ends. */
	protected Long duration;
	protected String bpmnDefId;
	protected String bpmnInstId;
	protected String parentInstId;
	/** 1 when the instance cannot be handled, else 0. */
	protected Integer isForbidden;
	protected String tenantId;

	// display fields without column, filled by BpmInstBuilder from the open tasks (comma separated)
	protected String curTaskIds;
	/**
	 * curNodeIds and curNodeNames line up by position; a node whose first task has a blank name
	 * shows its node id in both.
	 */
	protected String curNodeIds;
	protected String curNodeNames;
	/**
	 * curUserIds and curUserNames line up by position; a user whose name cannot be resolved
	 * appears by id in both.
	 */
	protected String curUserIds;
	protected String curUserNames;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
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

	public String getBizKey() {
		return bizKey;
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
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

	public String getParentInstId() {
		return parentInstId;
	}

	public void setParentInstId(String parentInstId) {
		this.parentInstId = parentInstId;
	}

	/**
	 * An Integer, so null is possible next to 1 and 0, and callers comparing it must allow for
	 * that.
	 */
	public Integer getIsForbidden() {
		return isForbidden;
	}

	public void setIsForbidden(Integer isForbidden) {
		this.isForbidden = isForbidden;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	/**
	 * Ids joined with commas, e.g. t1,t2; split on ',' to get the list back.
	 */
	public String getCurTaskIds() {
		return curTaskIds;
	}

	/**
	 * Overwritten by each build call that finds tasks for this instance.
	 */
	public void setCurTaskIds(String curTaskIds) {
		this.curTaskIds = curTaskIds;
	}

	public String getCurNodeIds() {
		return curNodeIds;
	}

	public void setCurNodeIds(String curNodeIds) {
		this.curNodeIds = curNodeIds;
	}

	public String getCurNodeNames() {
		return curNodeNames;
	}

	public void setCurNodeNames(String curNodeNames) {
		this.curNodeNames = curNodeNames;
	}

	public String getCurUserIds() {
		return curUserIds;
	}

	public void setCurUserIds(String curUserIds) {
		this.curUserIds = curUserIds;
	}

	public String getCurUserNames() {
		return curUserNames;
	}

	public void setCurUserNames(String curUserNames) {
		this.curUserNames = curUserNames;
	}
}
