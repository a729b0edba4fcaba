package com.lc.ibps.api.base.query;

/** Sort direction. */
public enum Direction {
	ASC, DESC;

	/** DESC for "desc" in any case, else ASC. */
	public static Direction fromString(String value) {
		return "DESC".equalsIgnoreCase(value) ? DESC : ASC;
	}
}
