package com.lc.ibps.cloud.request;

/**
 * Values bound to the request this thread serves. This service binds none, so {@link #remove()} has nothing to
 * drop; the executions call it when their work ends.
 */
public class RequestLocal {

	private RequestLocal() {
	}

	public static void remove() {
	}
}
