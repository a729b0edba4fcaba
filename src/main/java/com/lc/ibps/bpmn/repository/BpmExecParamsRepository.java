package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;

/** Reads of the stored commands of recorded process actions; {@code get(execErrId)} finds one. */
@Repository
public class BpmExecParamsRepository extends JdbcRepository<BpmExecParamsPo> {

	public BpmExecParamsRepository() {
		super("ibps_bpm_exec_params", BpmExecParamsPo.class);
	}
}
