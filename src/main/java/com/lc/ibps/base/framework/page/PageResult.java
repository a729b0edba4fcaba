/*
 * Holds the figures of one paged query and derives the page count, whether a later page exists and
 * the next page number.
 */
package com.lc.ibps.base.framework.page;

import java.io.Serializable;

/**
 * Paging figures of a paged query: page number, page size and total rows.
 */
public class PageResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page = 1;
	private int limit;
	private int totalCount;

	public PageResult() {
	}

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPages() {
		// Rounds up: 25 rows at 10 a page give (25 + 9) / 10 = 3; a limit of 0 or less gives 0.
		return limit <= 0 ? 0 : (totalCount + limit - 1) / limit;
	}

	public boolean isHasNextPage() {
		return page < getTotalPages();
	}

	public int getNextPage() {
		return isHasNextPage() ? page + 1 : page;
	}
}
