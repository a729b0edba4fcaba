/*
 * Gives the generic JdbcRepository reads and writes for form data filter rows, bound to the table
 * ibps_bpm_form_filter by the constructor.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmFormFilterPo;

/** Reads of the form data filters. */
@Repository
public class BpmFormFilterRepository extends JdbcRepository<BpmFormFilterPo> {

	public BpmFormFilterRepository() {
		super("ibps_bpm_form_filter", BpmFormFilterPo.class);
	}
}
