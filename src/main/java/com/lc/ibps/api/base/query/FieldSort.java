package com.lc.ibps.api.base.query;

/** One ORDER BY item. */
public interface FieldSort {

	String getField();

	Direction getDirection();
}
