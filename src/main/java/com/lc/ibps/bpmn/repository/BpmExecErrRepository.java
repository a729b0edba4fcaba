package com.lc.ibps.bpmn.repository;

import java.util.Date;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;

/** Reads of the recorded process actions. */
@Repository
public class BpmExecErrRepository extends JdbcRepository<BpmExecErrPo> {

	public BpmExecErrRepository() {
		super("ibps_bpm_exec_err", BpmExecErrPo.class);
	}

	/** Moves the records of one status last changed before the cutoff to another status; answers how many. */
	public int updateStatusBefore(String fromStatus, Date before, String toStatus, String cause, Date updateTime) {
		return getJdbcTemplate().update("UPDATE " + getTable() + " SET STATUS_ = ?, RET_MSG_ = ?, UPDATE_TIME_ = ?"
				+ " WHERE STATUS_ = ? AND COALESCE(UPDATE_TIME_, CREATE_TIME_) < ?", toStatus, cause, updateTime, fromStatus, before);
	}

	/** Stores a record's status and creation time; answers how many rows changed. */
	public int updateSchedule(String id, String status, Date createTime, Date updateTime) {
		return getJdbcTemplate().update("UPDATE " + getTable() + " SET STATUS_ = ?, CREATE_TIME_ = ?, UPDATE_TIME_ = ? WHERE ID_ = ?",
				status, createTime, updateTime, id);
	}
}
