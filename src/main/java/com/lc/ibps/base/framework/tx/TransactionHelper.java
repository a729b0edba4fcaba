package com.lc.ibps.base.framework.tx;

/**
 * Data bound to the transaction work of the current thread. This service binds none, so
 * {@link #clearTransactionData()} has nothing to drop; the executions call it when their work ends.
 */
public class TransactionHelper {

	private TransactionHelper() {
	}

	public static void clearTransactionData() {
	}
}
