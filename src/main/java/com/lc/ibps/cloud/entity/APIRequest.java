/*
 * Carries a query from a caller to a provider: GenericProvider.getQueryFilter turns each parameter
 * with a non-empty value into a condition, the page into the filter's page and each sort into a
 * field sort. RequestUtil reads single parameter values by key.
 */
package com.lc.ibps.cloud.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query request: filter parameters (column key, value, optional operator), an optional page and sorts.
 * <pre>{"parameters":[{"key":"NAME_","value":"a%","op":"LIKE"}],"requestPage":{"pageNo":1,"limit":10},"sorts":[{"field":"NAME_","order":"DESC"}]}</pre>
 */
public class APIRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so a request without parameters yields a filter with no
	 * conditions; a setter may still put null, which GenericProvider and RequestUtil both check.
	 */
	private List<Parameter> parameters = new ArrayList<Parameter>();
	/**
	 * Null means unpaged: the filter gets a page only when this is set.
	 */
	private RequestPage requestPage;
	private List<Sort> sorts = new ArrayList<Sort>();

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public RequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(RequestPage requestPage) {
		this.requestPage = requestPage;
	}

	public List<Sort> getSorts() {
		return sorts;
	}

	public void setSorts(List<Sort> sorts) {
		this.sorts = sorts;
	}

	/** One filter parameter; op is a {@code QueryOP} name, EQUAL when left out. */
	public static class Parameter implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * When keys repeat, RequestUtil returns the value of the first match.
		 */
		private String key;
		/**
		 * A List value always becomes an IN condition, whatever op says; a value BeanUtils.isEmpty
		 * rejects drops the parameter.
		 */
		private Object value;
		/**
		 * Upper-cased before the QueryOP lookup, so "like" works as LIKE; a name QueryOP lacks
		 * makes valueOf throw IllegalArgumentException.
		 */
		private String op;

		public Parameter() {
		}

		public Parameter(String key, Object value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getOp() {
			return op;
		}

		public void setOp(String op) {
			this.op = op;
		}
	}

	/** Page number (from 1) and page size. */
	public static class RequestPage implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * These defaults give page 1 of 10 rows when the caller sends only one of the two.
		 */
		private int pageNo = 1;
		private int limit = 10;

		public int getPageNo() {
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	/** One sort: column and ASC or DESC. */
	public static class Sort implements Serializable {
		private static final long serialVersionUID = 1L;
		private String field;
		private String order;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getOrder() {
			return order;
		}

		public void setOrder(String order) {
			this.order = order;
		}
	}
}
