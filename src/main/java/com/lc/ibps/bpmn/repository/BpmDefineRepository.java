package com.lc.ibps.bpmn.repository;

import java.util.List;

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

	/** The version of a key marked main, or null. */
	public BpmDefinePo getMainByDefKey(String defKey) {
		if (StringUtil.isBlank(defKey)) {
			return null;
		}
		return findOne("DEF_KEY_ = ? AND IS_MAIN_ = ? ORDER BY VERSION_ DESC", defKey, BpmDefinePo.MAIN_YES);
	}

	/** The definition started by a key: its main version, or its highest version when none is marked main; null when the key is unknown. */
	public BpmDefinePo getByDefKey(String defKey) {
		BpmDefinePo main = getMainByDefKey(defKey);
		if (main != null || StringUtil.isBlank(defKey)) {
			return main;
		}
		return findOne("DEF_KEY_ = ? ORDER BY VERSION_ DESC", defKey);
	}

	/** Every version of a key, the highest first. */
	public List<BpmDefinePo> findByDefKey(String defKey) {
		return find("DEF_KEY_ = ? ORDER BY VERSION_ DESC", defKey);
	}
}
