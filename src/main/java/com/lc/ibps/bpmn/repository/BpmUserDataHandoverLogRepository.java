/*
 * Binds the user data handover log entity to its table through the shared JDBC repository base,
 * and adds no queries of its own.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverLogPo;

/** Reads of the user data handover log. */
@Repository
public class BpmUserDataHandoverLogRepository extends JdbcRepository<BpmUserDataHandoverLogPo> {

	public BpmUserDataHandoverLogRepository() {
		super("ibps_bpm_user_data_handover_log", BpmUserDataHandoverLogPo.class);
	}
}
