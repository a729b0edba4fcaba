package com.lc.ibps.bpmn.api.model.task;

import java.util.Date;

/**
 * One approval record of an instance: who handled which task of which node, with what result and opinion,
 * and when the task was created and handled.
 */
public interface IBpmTaskApproval {

	String getId();

	String getProcInstId();

	String getTaskId();

	String getNodeId();

	String getTaskName();

	/** The id of the user who handled the task (blank while it waits). */
	String getAuditor();

	/** The name of that user, filled in for display. */
	String getAuditorName();

	void setAuditorName(String auditorName);

	/** The result: a {@code NodeStatus} key. */
	String getStatus();

	String getOpinion();

	Date getCreateTime();

	/** When the task was handled (null while it waits). */
	Date getCompleteTime();
}
