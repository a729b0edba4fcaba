package com.lc.ibps.base.framework.tx;

import java.util.Map;

/**
 * Data bound to the transaction work of the current thread (by name); cleared when the thread's work ends.
 */
public class TransactionHelper {

	private static final ThreadLocal<Map<String, Object>> DATA = new ThreadLocal<Map<String, Object>>();

	private TransactionHelper() {
	}

	public static void clearTransactionData() {
		DATA.remove();
	}
}
