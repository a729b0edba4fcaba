package com.lc.ibps.base.web.context;

/**
 * The HTTP request and response being served by this thread. This service binds none to the thread, so there
 * is nothing to clear; the executions still call {@link #clearHttpReqResponse()} when their work ends.
 */
public class RequestContext {

	private RequestContext() {
	}

	public static void clearHttpReqResponse() {
	}
}
