package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * Base of the persistent entities: the primary key {@code id} (column {@code ID_}), reading an entity from
 * JSON and printing it as JSON. A field {@code fooBar} is stored in the column {@code FOO_BAR_} when the
 * table has that column.
 */
public abstract class AbstractPo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Reads an entity of this entity's class from its JSON. */
	@SuppressWarnings("unchecked")
	public <T extends AbstractPo> T getFromJson(String json) {
		return (T) JacksonUtil.getDTO(json, getClass());
	}

	@Override
	public String toString() {
		return JacksonUtil.toJson(this);
	}
}
