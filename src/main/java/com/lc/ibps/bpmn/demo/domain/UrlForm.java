/*
 * Domain service for URL form demo records, whose only own logic is supplying its repository to
 * the inherited AbstractDomain operations.
 */
package com.lc.ibps.bpmn.demo.domain;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;
import com.lc.ibps.bpmn.demo.repository.UrlFormRepository;

/** Saves and removes URL form demo records. */
@Service
public class UrlForm extends AbstractDomain<UrlFormPo> {

	private UrlFormRepository urlFormRepository;

	/**
	 * Setter injection fills the repository that getRepository hands to the inherited operations,
	 * so it must run before any of them.
	 */
	@Autowired
	public void setUrlFormRepository(UrlFormRepository urlFormRepository) {
		this.urlFormRepository = urlFormRepository;
	}

	@Override
	protected JdbcRepository<UrlFormPo> getRepository() {
		return urlFormRepository;
	}
}
