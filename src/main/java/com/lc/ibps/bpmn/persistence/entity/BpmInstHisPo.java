package com.lc.ibps.bpmn.persistence.entity;

/**
 * A process instance kept in the history table {@code ibps_bpm_inst_his}: the same shape as a running one
 * ({@link BpmInstPo}), with its end time, run time and result filled once it ends.
 */
public class BpmInstHisPo extends BpmInstPo {

	private static final long serialVersionUID = 1L;

	public BpmInstHisPo() {
	}

	/** A history row copied from an instance, with the same id. */
	public BpmInstHisPo(BpmInstPo inst) {
		this.id = inst.getId();
		this.subject = inst.getSubject();
		this.procDefId = inst.getProcDefId();
		this.procDefKey = inst.getProcDefKey();
		this.procDefName = inst.getProcDefName();
		this.bizKey = inst.getBizKey();
		this.formKey = inst.getFormKey();
		this.status = inst.getStatus();
		this.resultType = inst.getResultType();
		this.createBy = inst.getCreateBy();
		this.creator = inst.getCreator();
		this.createTime = inst.getCreateTime();
		this.updateBy = inst.getUpdateBy();
		this.updateTime = inst.getUpdateTime();
		this.endTime = inst.getEndTime();
		this.duration = inst.getDuration();
		this.bpmnDefId = inst.getBpmnDefId();
		this.bpmnInstId = inst.getBpmnInstId();
		this.parentInstId = inst.getParentInstId();
		this.isForbidden = inst.getIsForbidden();
		this.tenantId = inst.getTenantId();
	}
}
