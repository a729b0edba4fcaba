/*
 * Reads the candidate rows of open tasks for one task or for many, and deletes them by task or by
 * instance. BpmTaskRepository.deleteByInstIds leaves these rows to the caller, who clears them
 * here.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

/** Reads and clean-up of the candidates of the open tasks. */
@Repository
public class BpmTaskAssignRepository extends JdbcRepository<BpmTaskAssignPo> {

	public BpmTaskAssignRepository() {
		super("ibps_bpm_task_assign", BpmTaskAssignPo.class);
	}

	public List<BpmTaskAssignPo> findByTaskId(String taskId) {
		return find("TASK_ID_ = ? ORDER BY ID_", taskId);
	}

	public List<BpmTaskAssignPo> findByTaskIds(List<String> taskIds) {
		if (taskIds == null || taskIds.isEmpty()) {
			return new ArrayList<BpmTaskAssignPo>();
		}
		// Sorting by task and then by id keeps each task's candidates together in a fixed order. A
		// null or empty list returns early, so no query is sent with an empty IN list.
		return find("TASK_ID_ IN (" + placeholders(taskIds.size()) + ") ORDER BY TASK_ID_, ID_", taskIds.toArray());
	}

	public void deleteByTaskIds(String... taskIds) {
		if (taskIds == null || taskIds.length == 0) {
			return;
		}
		getJdbcTemplate().update("DELETE FROM " + getTable() + " WHERE TASK_ID_ IN (" + placeholders(taskIds.length) + ")", (Object[]) taskIds);
	}

	public void deleteByInstIds(String... instIds) {
		if (instIds == null || instIds.length == 0) {
			return;
		}
		// Lets the candidates of an instance be removed without first looking up its task ids.
		getJdbcTemplate().update("DELETE FROM " + getTable() + " WHERE PROC_INST_ID_ IN (" + placeholders(instIds.length) + ")", (Object[]) instIds);
	}
}
