package com.lc.ibps.api.base.query;

/** Comparison operators of a query condition, with their SQL. */
public enum QueryOP {
	EQUAL("="), NOT_EQUAL("<>"), LIKE("LIKE"), GREAT(">"), GREAT_EQUAL(">="), LESS("<"), LESS_EQUAL("<="), IN("IN");

	private final String sql;

	QueryOP(String sql) {
		this.sql = sql;
	}

	public String sql() {
		return sql;
	}
}
