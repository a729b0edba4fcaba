package com.lc.ibps.base.core.util;

/**
 * General values bound to the current thread. This service binds none, so {@link #cleanAll()} has nothing to drop;
 * the executions call it when their work ends.
 */
public class ThreadContextUtil {

	private ThreadContextUtil() {
	}

	public static void cleanAll() {
	}
}
