/*
 * An immutable page request. Its offset comes from Page.getOffset: page 3 of size 20 skips
 * (3-1)*20 = 40 rows.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.page.Page;

/** A page by number (from 1) and size. */
public class DefaultPage implements Page {

	private final int pageNo;
	private final int pageSize;

	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}
}
