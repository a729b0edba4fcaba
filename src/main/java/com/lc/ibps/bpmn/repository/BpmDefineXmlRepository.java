package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

/** Reads of the definitions' BPMN XML; {@code get(defId)} gives a definition's XML. */
@Repository
public class BpmDefineXmlRepository extends JdbcRepository<BpmDefineXmlPo> {

	public BpmDefineXmlRepository() {
		super("ibps_bpm_define_xml", BpmDefineXmlPo.class);
	}
}
