package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request that simulates the path an instance (or a new start) would take. */
public class FlowPathSimulationVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String defId;
	private String instId;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	/** The instance to go on from (blank: a new start). */
	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}
}
