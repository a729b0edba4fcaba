package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/** Reads the approval records of instances. */
public interface BpmApprovalService {

	/** The approval records of an instance, without the record of a skipped first node. */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** The approval records of the sub-processes a node started, one list per sub-process. */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstanceId, String nodeId);

	/** Fills in the auditor names; with {@code includeCandidates} waiting records name their candidates. */
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean includeCandidates);
}
