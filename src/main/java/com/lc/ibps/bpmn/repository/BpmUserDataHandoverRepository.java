package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverPo;

/** Reads of the kinds of data a user data handover moves, and the statements that move a user's data. */
@Repository
public class BpmUserDataHandoverRepository extends JdbcRepository<BpmUserDataHandoverPo> {

	/** The open tasks a user handles, owns, has locked or may take as a candidate. */
	private static final String TASKS_OF_USER = "SELECT t.ID_, t.NAME_, t.SUBJECT_ FROM ibps_bpm_task t"
			+ " WHERE t.EXECUTOR_ = ? OR t.OWNER_ID_ = ? OR t.LOCK_USER_ = ?"
			+ " OR EXISTS (SELECT 1 FROM ibps_bpm_task_assign a WHERE a.TASK_ID_ = t.ID_ AND a.EXECUTOR_ = ? AND (a.TYPE_ = ? OR a.TYPE_ IS NULL))"
			+ " ORDER BY t.CREATE_TIME_, t.ID_";

	public BpmUserDataHandoverRepository() {
		super("ibps_bpm_user_data_handover", BpmUserDataHandoverPo.class);
	}

	public List<BpmUserDataHandoverPo> findByIds(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<BpmUserDataHandoverPo>();
		}
		return findByIds(ids.toArray(new String[0]));
	}

	public List<BpmUserDataHandoverPo> findEnabled() {
		return find("IS_ENABLED_ = ? ORDER BY SN_, CREATE_TIME_, ID_", BpmUserDataHandoverPo.ENABLED);
	}

	/** The open tasks the user holds in any way: {@code ID_, NAME_, SUBJECT_}. */
	public List<Map<String, Object>> findTasksOfUser(String userId) {
		return getJdbcTemplate().queryForList(TASKS_OF_USER, userId, userId, userId, userId, BpmTaskAssignPo.TYPE_USER);
	}

	/** Hands the open tasks and candidacies of one user to another. */
	public void handoverTasks(String fromUserId, String toUserId) {
		getJdbcTemplate().update("UPDATE ibps_bpm_task SET EXECUTOR_ = ? WHERE EXECUTOR_ = ?", toUserId, fromUserId);
		getJdbcTemplate().update("UPDATE ibps_bpm_task SET OWNER_ID_ = ? WHERE OWNER_ID_ = ?", toUserId, fromUserId);
		getJdbcTemplate().update("UPDATE ibps_bpm_task SET LOCK_USER_ = ? WHERE LOCK_USER_ = ?", toUserId, fromUserId);
		List<String> both = getJdbcTemplate().queryForList("SELECT DISTINCT a.TASK_ID_ FROM ibps_bpm_task_assign a"
				+ " WHERE a.EXECUTOR_ = ? AND (a.TYPE_ = ? OR a.TYPE_ IS NULL)", String.class, toUserId, BpmTaskAssignPo.TYPE_USER);
		if (!both.isEmpty()) {
			List<Object> args = new ArrayList<Object>();
			args.add(fromUserId);
			args.add(BpmTaskAssignPo.TYPE_USER);
			args.addAll(both);
			getJdbcTemplate().update("DELETE FROM ibps_bpm_task_assign WHERE EXECUTOR_ = ? AND (TYPE_ = ? OR TYPE_ IS NULL) AND TASK_ID_ IN ("
					+ placeholders(both.size()) + ")", args.toArray());
		}
		getJdbcTemplate().update("UPDATE ibps_bpm_task_assign SET EXECUTOR_ = ? WHERE EXECUTOR_ = ? AND (TYPE_ = ? OR TYPE_ IS NULL)",
				toUserId, fromUserId, BpmTaskAssignPo.TYPE_USER);
	}

	/** Runs the SELECT of a custom kind with its named parameters. */
	public List<Map<String, Object>> queryData(String selectSql, Map<String, ?> params) {
		return new NamedParameterJdbcTemplate(getJdbcTemplate()).queryForList(selectSql, params);
	}

	/** Runs the statement of a custom kind with its named parameters; answers how many rows changed. */
	public int updateData(String updateSql, Map<String, ?> params) {
		return new NamedParameterJdbcTemplate(getJdbcTemplate()).update(updateSql, params);
	}
}
