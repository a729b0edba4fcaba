/*
 * Reads approval records by instance, parent instance, batch or pending task, each sorted by
 * BY_TIME so that a history comes back in the order it happened. It also deletes the records of
 * whole instances at once.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;

/** Reads of the approval records, oldest first. */
@Repository
public class BpmApprovalRepository extends JdbcRepository<BpmApprovalPo> {

	/**
	 * Completion time and then id break ties between records created at the same moment, so the
	 * order stays stable.
	 */
	private static final String BY_TIME = " ORDER BY CREATE_TIME_, COMPLETE_TIME_, ID_";

	public BpmApprovalRepository() {
		super("ibps_bpm_approval", BpmApprovalPo.class);
	}

	public List<BpmApprovalPo> findByInstId(String instId) {
		return find("PROC_INST_ID_ = ?" + BY_TIME, instId);
	}

	public List<BpmApprovalPo> findBySupInstId(String supInstId) {
		return find("SUP_INST_ID_ = ?" + BY_TIME, supInstId);
	}

	public List<BpmApprovalPo> findByBatch(String batch) {
		return find("BATCH_ = ?" + BY_TIME, batch);
	}

	public BpmApprovalPo getPendingByTaskId(String taskId) {
		return findOne("TASK_ID_ = ? AND STATUS_ = ?" + BY_TIME, taskId, BpmApprovalPo.STATUS_PENDING);
	}

	public void deleteByInstIds(String... instIds) {
		if (instIds == null || instIds.length == 0) {
			return;
		}
		// Builds one placeholder per instance id and binds the array as the values. The empty
		// check above avoids sending an IN list with nothing in it.
		getJdbcTemplate().update("DELETE FROM " + getTable() + " WHERE PROC_INST_ID_ IN (" + placeholders(instIds.length) + ")", (Object[]) instIds);
	}
}
