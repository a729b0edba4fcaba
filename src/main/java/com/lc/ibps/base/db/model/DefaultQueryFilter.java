/*
 * Collects a list query's conditions, sorts and page. Each added filter records the caller's value
 * in params under its column, and a Condition holding the compared value, joined with AND unless a
 * relation is given.
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;

/**
 * The query filter the repositories turn into WHERE, ORDER BY and LIMIT.
 */
public class DefaultQueryFilter implements QueryFilter {

	/**
	 * Keeps columns in insertion order. Adding the same field twice overwrites its entry here,
	 * while conditions keeps both.
	 */
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private final List<Condition> conditions = new ArrayList<Condition>();
	private List<FieldSort> fieldSortList = new ArrayList<FieldSort>();
	/**
	 * Null until setPage is called.
	 */
	private Page page;

	@Override
	public Map<String, Object> getParams() {
		// Returns the live map, not a copy, so changes made by callers show in the filter.
		return params;
	}

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op) {
		addFilterWithRealValue(field, value, realValue, op, FieldRelation.AND);
	}

	@Override
	public void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op, FieldRelation relation) {
		params.put(field, value);
		conditions.add(new Condition(field, realValue, op, relation));
	}

	@Override
	public List<Condition> getConditions() {
		return conditions;
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void setPage(Page page) {
		this.page = page;
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	@Override
	public void setFieldSortList(List<FieldSort> fieldSortList) {
		// Replaces the whole list, so a caller still holding the old list sees no later sorts.
		this.fieldSortList = fieldSortList;
	}
}
