package com.lc.ibps.bpmn.vo;

/**
 * The request of the reject action on one task (back to the node {@code destination} names).
 */
public class BpmActionRejectVo extends BpmActionBaseVo {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String backHandMode;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	/** How the rejected node comes back: straight to the node that rejected, or along the flow. */
	public String getBackHandMode() {
		return backHandMode;
	}

	public void setBackHandMode(String backHandMode) {
		this.backHandMode = backHandMode;
	}
}
