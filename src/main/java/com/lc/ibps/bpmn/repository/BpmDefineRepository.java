package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;

/** Reads of the process definitions ({@code ibps_bpm_define}); the row id is the definition id. */
@Repository
public class BpmDefineRepository extends JdbcRepository<BpmDefinePo> {

	public BpmDefineRepository() {
		super("ibps_bpm_define", BpmDefinePo.class);
	}

	/** The definition started by a key: its main version, else its highest; null when the key is unknown. */
	public BpmDefinePo getByDefKey(String defKey) {
		if (StringUtil.isBlank(defKey)) {
			return null;
		}
		BpmDefinePo main = findOne("DEF_KEY_ = ? AND IS_MAIN_ = ? ORDER BY VERSION_ DESC", defKey, BpmDefinePo.MAIN_YES);
		return main != null ? main : findOne("DEF_KEY_ = ? ORDER BY VERSION_ DESC", defKey);
	}
}
