/*
 * Domain service for process definition rows: getRepository hands the injected BpmDefineRepository
 * to the inherited operations, and a batch update runs every row's update in one transaction.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

/** Writes of the process definitions. */
@Service
public class BpmDefine extends AbstractDomain<BpmDefinePo> {

	private BpmDefineRepository bpmDefineRepository;

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Override
	protected JdbcRepository<BpmDefinePo> getRepository() {
		return bpmDefineRepository;
	}

	/** Updates the given (stored) definitions, all or none. */
	@Transactional(rollbackFor = Exception.class)
	public void updateBatch(List<BpmDefinePo> defines) {
		// A null list does nothing rather than failing, and an empty list also updates nothing.
		if (defines == null) {
			return;
		}
		// Rows are updated in list order, so a row that appears twice is updated twice.
		for (BpmDefinePo define : defines) {
			bpmDefineRepository.update(define);
		}
	}
}
