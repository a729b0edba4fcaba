package com.lc.ibps.bpmn.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The pending tasks ({@code ibps_bpm_task_pendding}): one row per open task and user who may handle it. */
@Service
public class BpmTaskPendding {

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** Rebuilds the rows from the open tasks: each task's executor, or its candidates while nobody took it. */
	@Transactional(rollbackFor = Exception.class)
	public void syncTaskPendding() {
		jdbcTemplate.update("DELETE FROM ibps_bpm_task_pendding");
		jdbcTemplate.update("INSERT INTO ibps_bpm_task_pendding (TASK_ID_, PROC_INST_ID_, USER_ID_)"
				+ " SELECT ID_, PROC_INST_ID_, EXECUTOR_ FROM ibps_bpm_task WHERE EXECUTOR_ <> ''"
				+ " UNION SELECT t.ID_, t.PROC_INST_ID_, a.EXECUTOR_ FROM ibps_bpm_task t JOIN ibps_bpm_task_assign a ON a.TASK_ID_ = t.ID_"
				+ " WHERE (t.EXECUTOR_ IS NULL OR t.EXECUTOR_ = '') AND a.EXECUTOR_ <> ''");
	}
}
