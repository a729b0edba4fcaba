/*
 * Binds UrlFormPo to the ibps_bpm_url_form table through the generic JdbcRepository, adding no
 * queries of its own.
 */
package com.lc.ibps.bpmn.demo.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;

/** Reads of the URL form demo records. */
@Repository
public class UrlFormRepository extends JdbcRepository<UrlFormPo> {

	public UrlFormRepository() {
		super("ibps_bpm_url_form", UrlFormPo.class);
	}
}
