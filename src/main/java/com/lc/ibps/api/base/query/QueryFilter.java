package com.lc.ibps.api.base.query;

import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.page.Page;

/**
 * Conditions, sorts and an optional page of a list query.
 */
public interface QueryFilter {

	/** The filter values by column, as given. */
	Map<String, Object> getParams();

	/** Adds a condition joined with AND; {@code value} is what the caller gave, {@code realValue} what is compared. */
	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op);

	void addFilterWithRealValue(String field, Object value, Object realValue, QueryOP op, FieldRelation relation);

	List<Condition> getConditions();

	Page getPage();

	void setPage(Page page);

	List<FieldSort> getFieldSortList();

	void setFieldSortList(List<FieldSort> fieldSortList);

	/** One condition of the filter. */
	class Condition {
		private final String field;
		private final Object value;
		private final QueryOP op;
		private final FieldRelation relation;

		public Condition(String field, Object value, QueryOP op, FieldRelation relation) {
			this.field = field;
			this.value = value;
			this.op = op;
			this.relation = relation;
		}

		public String getField() {
			return field;
		}

		public Object getValue() {
			return value;
		}

		public QueryOP getOp() {
			return op;
		}

		public FieldRelation getRelation() {
			return relation;
		}
	}
}
