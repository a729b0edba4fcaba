package com.lc.ibps.bpmn.vo;

/** The request of the reject-to-previous-step action on one task. */
public class BpmActionRejectPreviousVo extends BpmActionBaseVo {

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
