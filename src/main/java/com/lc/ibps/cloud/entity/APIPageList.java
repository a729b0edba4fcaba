package com.lc.ibps.cloud.entity;

import java.io.Serializable;
import java.util.List;

import com.lc.ibps.base.framework.page.PageResult;

/**
 * One page of a list: its rows and, when the query was paged, the paging figures.
 */
public class APIPageList<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<T> dataResult;
	private PageResult pageResult;

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
