package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTTP request and response being served by this thread, for code that has no direct access to them.
 */
public class RequestContext {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

	private RequestContext() {
	}

	public static void setHttpReqResponse(HttpServletRequest request, HttpServletResponse response) {
		REQUEST.set(request);
		RESPONSE.set(response);
	}

	public static HttpServletRequest getHttpServletRequest() {
		return REQUEST.get();
	}

	public static HttpServletResponse getHttpServletResponse() {
		return RESPONSE.get();
	}

	public static void clearHttpReqResponse() {
		REQUEST.remove();
		RESPONSE.remove();
	}
}
