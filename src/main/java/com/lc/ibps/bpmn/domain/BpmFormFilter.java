package com.lc.ibps.bpmn.domain;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmFormFilterPo;
import com.lc.ibps.bpmn.repository.BpmFormFilterRepository;

/** Saves and removes form data filters. */
@Service
public class BpmFormFilter extends AbstractDomain<BpmFormFilterPo> {

	private BpmFormFilterRepository bpmFormFilterRepository;

	@Autowired
	public void setBpmFormFilterRepository(BpmFormFilterRepository bpmFormFilterRepository) {
		this.bpmFormFilterRepository = bpmFormFilterRepository;
	}

	@Override
	protected JdbcRepository<BpmFormFilterPo> getRepository() {
		return bpmFormFilterRepository;
	}

	/** A new filter gets its creation time; a stored one keeps it when the given one has none. */
	@Override
	public void save(BpmFormFilterPo po) {
		if (po.getCreateTime() == null) {
			BpmFormFilterPo stored = StringUtil.isBlank(po.getId()) ? null : bpmFormFilterRepository.get(po.getId());
			po.setCreateTime(stored == null ? new Date() : stored.getCreateTime());
		}
		super.save(po);
	}
}
