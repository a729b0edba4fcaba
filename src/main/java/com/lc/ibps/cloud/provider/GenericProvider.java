package com.lc.ibps.cloud.provider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * Base of the providers: the query filter of a request, the page list of a result, the result of a failure,
 * the current HTTP request.
 */
public class GenericProvider {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** A filter with no conditions, sorts or page. */
	protected QueryFilter getQueryFilter() {
		return new DefaultQueryFilter();
	}

	/**
	 * The filter of a request: a condition per parameter with a value (its operator, EQUAL when not given;
	 * IN for a list), the request's page and sorts.
	 */
	protected QueryFilter getQueryFilter(APIRequest request) {
		QueryFilter filter = getQueryFilter();
		if (request == null) {
			return filter;
		}
		if (request.getParameters() != null) {
			for (APIRequest.Parameter p : request.getParameters()) {
				Object value = p.getValue();
				if (BeanUtils.isEmpty(value)) {
					continue;
				}
				QueryOP op = value instanceof List ? QueryOP.IN : p.getOp() == null ? QueryOP.EQUAL : QueryOP.valueOf(p.getOp().toUpperCase());
				filter.addFilterWithRealValue(p.getKey(), value, value, op);
			}
		}
		if (request.getRequestPage() != null) {
			filter.setPage(new DefaultPage(request.getRequestPage().getPageNo(), request.getRequestPage().getLimit()));
		}
		if (request.getSorts() != null) {
			List<FieldSort> sorts = new ArrayList<FieldSort>();
			for (APIRequest.Sort s : request.getSorts()) {
				sorts.add(new DefaultFieldSort(s.getField(), Direction.fromString(s.getOrder())));
			}
			filter.setFieldSortList(sorts);
		}
		return filter;
	}

	/** The rows of a result, with the paging figures when the list is a {@link PageList}. */
	protected <T> APIPageList<T> getAPIPageList(List<T> data) {
		APIPageList<T> pageList = new APIPageList<T>();
		pageList.setDataResult(data);
		if (data instanceof PageList) {
			pageList.setPageResult(((PageList<T>) data).getPageResult());
		}
		return pageList;
	}

	/** Marks a result as failed: its state, the message for the user, and the cause of the exception. */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Throwable e) {
		result.setState(state);
		result.setMessage(message);
		if (e != null) {
			logger.error(message, e);
			result.setCause(ExceptionUtil.analysisCause(e));
		}
	}

	/** The HTTP request being served, or null outside a request. */
	protected HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	protected MapBuilder builder() {
		return new MapBuilder();
	}

	/** Builds a map entry by entry, in order. */
	public static class MapBuilder {
		private final Map<String, Object> map = new LinkedHashMap<String, Object>();

		public MapBuilder add(String key, Object value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> build() {
			return map;
		}
	}
}
