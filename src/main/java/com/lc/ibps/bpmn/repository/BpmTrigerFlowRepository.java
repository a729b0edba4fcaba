package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

/** Reads of the trigger flows. */
@Repository
public class BpmTrigerFlowRepository extends JdbcRepository<BpmTrigerFlowPo> {

	public BpmTrigerFlowRepository() {
		super("ibps_bpm_triger_flow", BpmTrigerFlowPo.class);
	}

	/** The trigger flows of a node of a definition, by its id or its key, oldest first. */
	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) {
		return find("NODE_ID_ = ? AND (DEF_ID_ = ? OR DEF_KEY_ = (SELECT d.DEF_KEY_ FROM ibps_bpm_define d WHERE d.ID_ = ?))"
				+ " ORDER BY CREATE_TIME_, ID_", nodeId, defId, defId);
	}
}
