package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * Reads the approval records of instances.
 */
public interface BpmApprovalService {

	/** The approval records of an instance as the user may see them, without the record of a skipped first node. */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	/** The approval records of one batch of countersign tasks. */
	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** The approval records of the sub-processes a call-activity node of the instance started, one list per sub-process. */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstanceId, String nodeId);

	/**
	 * Fills in the auditor names of the records and returns them; with {@code includeCandidates} the records still
	 * waiting name the users they wait for.
	 */
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean includeCandidates);
}
