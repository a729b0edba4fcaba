package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * Reads of the open tasks ({@code ibps_bpm_task}). A user holds a task when he is its executor, or when
 * nobody took it yet and he is one of its candidates ({@code ibps_bpm_task_assign}).
 */
@Repository
public class BpmTaskRepository extends JdbcRepository<BpmTaskPo> {

	/**
	 * WHERE fragment of the tasks held by a user; two parameters, both the user id. The task table is named by
	 * its table name, so the fragment also fits a sub-query {@code FROM ibps_bpm_task}.
	 */
	public static final String HELD_BY_USER = "(ibps_bpm_task.EXECUTOR_ = ? OR ((ibps_bpm_task.EXECUTOR_ IS NULL OR ibps_bpm_task.EXECUTOR_ = '')"
			+ " AND EXISTS (SELECT 1 FROM ibps_bpm_task_assign a WHERE a.TASK_ID_ = ibps_bpm_task.ID_ AND a.EXECUTOR_ = ?)))";

	public BpmTaskRepository() {
		super("ibps_bpm_task", BpmTaskPo.class);
	}

	/** Marks the current thread as reading tasks in order to change them: no cache here, so nothing to mark. */
	public void setForUpdate() {
	}

	public void removeForUpdate() {
	}

	public List<BpmTaskPo> findByIds(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<BpmTaskPo>();
		}
		return findByIds(ids.toArray(new String[0]));
	}

	/** The user who locked the task, or "" when it is not locked (or does not exist). */
	public String isLock(String taskId) {
		BpmTaskPo task = get(taskId);
		if (task == null || isUnlocked(task.getLockUser())) {
			return "";
		}
		return task.getLockUser();
	}

	/** The user who locked the task when that is somebody other than {@code userId}, else "". */
	public String isLockByUserId(String taskId, String userId) {
		String lockUser = isLock(taskId);
		if (StringUtil.isBlank(lockUser) || lockUser.equals(userId)) {
			return "";
		}
		return lockUser;
	}

	/** Whether the user holds the task. */
	public boolean isHeldBy(String taskId, String userId) {
		return findOne("ID_ = ? AND " + HELD_BY_USER, taskId, userId, userId) != null;
	}

	private static boolean isUnlocked(String lockUser) {
		return StringUtil.isBlank(lockUser) || "0".equals(lockUser);
	}

	/** The open tasks of an instance, oldest first. */
	public List<BpmTaskPo> findByInstId(String instId) {
		return find("PROC_INST_ID_ = ? ORDER BY CREATE_TIME_, ID_", instId);
	}

	/** The open tasks of some instances, oldest first. */
	public List<BpmTaskPo> findByInstIds(List<String> instIds) {
		if (instIds == null || instIds.isEmpty()) {
			return new ArrayList<BpmTaskPo>();
		}
		return find("PROC_INST_ID_ IN (" + placeholders(instIds.size()) + ") ORDER BY CREATE_TIME_, ID_", instIds.toArray());
	}

	/** The open tasks of an instance at a node. */
	public List<BpmTaskPo> findByInstIdAndNodeId(String instId, String nodeId) {
		return find("PROC_INST_ID_ = ? AND NODE_ID_ = ? ORDER BY CREATE_TIME_, ID_", instId, nodeId);
	}

	/** Deletes the tasks of some instances (their candidate rows are the caller's). */
	public void deleteByInstIds(String... instIds) {
		if (instIds == null || instIds.length == 0) {
			return;
		}
		getJdbcTemplate().update("DELETE FROM " + getTable() + " WHERE PROC_INST_ID_ IN (" + placeholders(instIds.length) + ")", (Object[]) instIds);
	}
}
