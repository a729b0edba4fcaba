package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

/** Reads of the ended process instances. */
@Repository
public class BpmInstHisRepository extends JdbcRepository<BpmInstHisPo> {

	public BpmInstHisRepository() {
		super("ibps_bpm_inst_his", BpmInstHisPo.class);
	}

	/** The latest ended instance of a business key (and definition key when given), or null. */
	public BpmInstHisPo getByDefKeyBizKey(String defKey, String bizKey) {
		if (StringUtil.isBlank(bizKey)) {
			return null;
		}
		if (StringUtil.isBlank(defKey)) {
			return findOne("BIZ_KEY_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", bizKey);
		}
		return findOne("BIZ_KEY_ = ? AND PROC_DEF_KEY_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", bizKey, defKey);
	}

	/** The ended instances of some ids that match a filter. */
	public List<BpmInstHisPo> queryByIds(QueryFilter filter, String... ids) {
		if (ids == null || ids.length == 0) {
			return new ArrayList<BpmInstHisPo>();
		}
		return query(filter, "ID_ IN (" + placeholders(ids.length) + ")", (Object[]) ids);
	}
}
