package com.lc.ibps.bpmn.api.model.task;

import java.util.Date;

/** One approval record of an instance: who handled the task, how, and when. */
public interface IBpmTaskApproval {

	/** The id of the user who handled the task (blank while it waits). */
	String getAuditor();

	String getAuditorName();

	void setAuditorName(String auditorName);

	/** The result: a {@code NodeStatus} key. */
	String getStatus();

	String getOpinion();

	Date getCreateTime();

	/** When the task was handled (null while it waits). */
	Date getCompleteTime();
}
