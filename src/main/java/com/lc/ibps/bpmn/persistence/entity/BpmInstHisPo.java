package com.lc.ibps.bpmn.persistence.entity;

import org.springframework.beans.BeanUtils;

/** An ended process instance ({@code ibps_bpm_inst_his}), of the same shape as a running one. */
public class BpmInstHisPo extends BpmInstPo {

	private static final long serialVersionUID = 1L;

	public BpmInstHisPo() {
	}

	/** A history row copied from an instance, with the same id. */
	public BpmInstHisPo(BpmInstPo inst) {
		BeanUtils.copyProperties(inst, this);
	}
}
