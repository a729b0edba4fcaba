package com.lc.ibps.cloud.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** The rules the providers rest on: request to query filter, failure results, messages. */
class FrameworkRulesTest {

	private final Provider provider = new Provider();

	static class Provider extends GenericProvider {
	}

	@Test
	void requestBecomesFilterWithOperatorsPageAndSorts() {
		APIRequest request = JacksonUtil.getDTO("{\"parameters\":[{\"key\":\"NAME_\",\"value\":\"ab\",\"op\":\"like\"},"
				+ "{\"key\":\"STATUS_\",\"value\":[\"draft\",\"running\"]},{\"key\":\"EMPTY_\",\"value\":\"\"}],"
				+ "\"requestPage\":{\"pageNo\":3,\"limit\":5},\"sorts\":[{\"field\":\"CREATE_TIME_\",\"order\":\"desc\"}]}", APIRequest.class);
		QueryFilter filter = provider.getQueryFilter(request);
		assertThat(filter.getConditions()).extracting(QueryFilter.Condition::getField, QueryFilter.Condition::getOp)
				.containsExactly(org.assertj.core.groups.Tuple.tuple("NAME_", QueryOP.LIKE), org.assertj.core.groups.Tuple.tuple("STATUS_", QueryOP.IN));
		assertThat(filter.getParams()).containsOnlyKeys("NAME_", "STATUS_");
		assertThat(filter.getPage().getOffset()).isEqualTo(10);
		assertThat(filter.getFieldSortList().get(0).getDirection()).isEqualTo(Direction.DESC);
		assertThat(provider.getQueryFilter((APIRequest) null).getConditions()).isEmpty();
	}

	@Test
	void exceptionResultCarriesStateMessageAndRootCause() {
		APIResult<Void> result = new APIResult<Void>();
		provider.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(),
				new IllegalStateException("outer", new IllegalArgumentException("bad key")));
		assertThat(result.isSuccess()).isFalse();
		assertThat(result.getState()).isEqualTo(StateEnum.ERROR_BPMN.getCode());
		assertThat(result.getMessage()).isEqualTo(StateEnum.ERROR_BPMN.getText());
		assertThat(result.getCause()).contains("bad key");

		APIResult<Void> warn = new APIResult<Void>();
		provider.setExceptionResult(warn, StateEnum.WARN.getCode(), "partly", null);
		assertThat(warn.getCause()).isNull();
		assertThat(warn.getState()).isEqualTo(StateEnum.WARN.getCode());
	}

	@Test
	void messagesAreLookedUpAndFilledWithArguments() {
		assertThat(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock", "Bob")).isEqualTo("The task is locked by Bob and cannot be locked");
		assertThat(I18nUtil.getMessage("com.lc.ibps.demo.provider.UrlFormProvider.save")).isEqualTo("URL form saved");
		assertThat(I18nUtil.getMessage("no.such.key")).isEqualTo("no.such.key");
	}

	@Test
	void unknownOperatorIsRefused() {
		APIRequest request = new APIRequest();
		APIRequest.Parameter p = new APIRequest.Parameter("NAME_", "x");
		p.setOp("BETWEEN");
		request.setParameters(List.of(p));
		assertThatThrownBy(() -> provider.getQueryFilter(request)).isInstanceOf(IllegalArgumentException.class);
	}
}
