/*
 * One immutable ORDER BY item that pairs a column name with a Direction.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;

/** Sort by one column. */
public class DefaultFieldSort implements FieldSort {

	/**
	 * Neither value is checked, so nulls pass through.
	 */
	private final String field;
	private final Direction direction;

	public DefaultFieldSort(String field, Direction direction) {
		this.field = field;
		this.direction = direction;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}
}
