package com.lc.ibps.bpmn.vo;

import java.io.Serializable;

/** The request of the circulate action on one task: lets users read it. */
public class BpmActionCirculateVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String actionName;
	private String userIds;
	private String orgIds;
	private String msgTypes;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/** The users to circulate to, comma-separated. */
	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	/** The orgs whose members it circulates to, comma-separated. */
	public String getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(String orgIds) {
		this.orgIds = orgIds;
	}

	/** The message types the readers are told by, comma-separated. */
	public String getMsgTypes() {
		return msgTypes;
	}

	public void setMsgTypes(String msgTypes) {
		this.msgTypes = msgTypes;
	}
}
