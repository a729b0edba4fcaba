package com.lc.ibps.base.framework.tx;

import java.util.HashMap;
import java.util.Map;

/**
 * Data bound to the transaction work of the current thread (by name); cleared when the thread's work ends.
 */
public class TransactionHelper {

	private static final ThreadLocal<Map<String, Object>> DATA = new ThreadLocal<Map<String, Object>>();

	private TransactionHelper() {
	}

	public static void putTransactionData(String name, Object value) {
		Map<String, Object> data = DATA.get();
		if (data == null) {
			data = new HashMap<String, Object>();
			DATA.set(data);
		}
		data.put(name, value);
	}

	public static Object getTransactionData(String name) {
		Map<String, Object> data = DATA.get();
		return data == null ? null : data.get(name);
	}

	public static void clearTransactionData() {
		DATA.remove();
	}
}
