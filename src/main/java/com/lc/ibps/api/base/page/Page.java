package com.lc.ibps.api.base.page;

/** A requested page: number (from 1) and size. */
public interface Page {

	int getPageNo();

	int getPageSize();

	/** Rows to skip before this page. */
	default int getOffset() {
		return (Math.max(getPageNo(), 1) - 1) * getPageSize();
	}
}
