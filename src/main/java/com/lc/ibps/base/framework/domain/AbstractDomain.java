package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.JdbcRepository;

/**
 * Base of the domain beans: the writes of one entity, through its repository.
 */
public abstract class AbstractDomain<T extends AbstractPo> {

	protected abstract JdbcRepository<T> getRepository();

	public void save(T po) {
		getRepository().save(po);
	}

	public void delete(String id) {
		getRepository().deleteByIds(id);
	}

	public void deleteByIds(String... ids) {
		getRepository().deleteByIds(ids);
	}
}
