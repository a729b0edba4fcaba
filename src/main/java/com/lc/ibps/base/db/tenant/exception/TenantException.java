package com.lc.ibps.base.db.tenant.exception;

/**
 * A failure of work done for a tenant (or under a tenant's context).
 */
public class TenantException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TenantException(String message) {
		super(message);
	}

	public TenantException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
