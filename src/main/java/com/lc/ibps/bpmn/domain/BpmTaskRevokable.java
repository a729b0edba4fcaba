package com.lc.ibps.bpmn.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.bpmn.api.constant.NodeStatus;

/**
 * The revokable tasks ({@code ibps_bpm_task_revokable}): a task a user agreed or opposed while the task it led to
 * is still open and nothing was handled in the instance since.
 */
@Service
public class BpmTaskRevokable {

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** Rebuilds the rows from the approval records and the open tasks. */
	@Transactional(rollbackFor = Exception.class)
	public void syncTaskRevokable() {
		jdbcTemplate.update("DELETE FROM ibps_bpm_task_revokable");
		jdbcTemplate.update("INSERT IGNORE INTO ibps_bpm_task_revokable (TASK_ID_, PROC_INST_ID_, USER_ID_)"
				+ " SELECT a.TASK_ID_, a.PROC_INST_ID_, a.AUDITOR_ FROM ibps_bpm_approval a"
				+ " WHERE a.STATUS_ IN (?, ?) AND a.TASK_ID_ <> '' AND a.AUDITOR_ <> ''"
				+ " AND EXISTS (SELECT 1 FROM ibps_bpm_task t WHERE t.PROC_INST_ID_ = a.PROC_INST_ID_ AND t.CREATE_TIME_ >= a.COMPLETE_TIME_)"
				+ " AND NOT EXISTS (SELECT 1 FROM ibps_bpm_approval b WHERE b.PROC_INST_ID_ = a.PROC_INST_ID_ AND b.COMPLETE_TIME_ > a.COMPLETE_TIME_)",
				NodeStatus.AGREE.getKey(), NodeStatus.OPPOSE.getKey());
	}
}
