package com.lc.ibps.base.saas.context;

import java.util.Map;

import com.lc.ibps.base.web.context.ContextUtil;

/**
 * The tenant this thread works for. It is the tenant of the context ({@link ContextUtil}) unless a tenant
 * was forced with {@link #forceTenantObject(Map)} (jobs that visit every tenant in turn). The thread's
 * tenant data-source alias is kept here as well.
 */
public class TenantContext {

	/** A forced tenant; the holder is present while forcing, its tenant may be null (no tenant). */
	private static final ThreadLocal<ForcedTenant> FORCED = new ThreadLocal<ForcedTenant>();
	private static final ThreadLocal<String> TENANT_DS_ALIAS = new ThreadLocal<String>();

	private TenantContext() {
	}

	/** The id of the forced tenant while one is forced, else the context's tenant id; null for no tenant. */
	public static String getCurrentTenantId() {
		ForcedTenant forced = FORCED.get();
		if (forced != null) {
			return forced.getId();
		}
		return ContextUtil.getCurrentTenantId();
	}

	/**
	 * Makes this thread work for the given tenant (a map with at least "id") until
	 * {@link #clearForceTenantObject()}; null forces "no tenant".
	 */
	public static void forceTenantObject(Map<String, Object> tenant) {
		FORCED.set(new ForcedTenant(tenant));
	}

	public static void clearForceTenantObject() {
		FORCED.remove();
	}

	/** The alias of the tenant data source this thread uses by default, or null. */
	public static String getTenantDsAlias() {
		return TENANT_DS_ALIAS.get();
	}

	public static void setTenantDsAlias(String dsAlias) {
		TENANT_DS_ALIAS.set(dsAlias);
	}

	/** Drops the forced tenant, the data-source alias and the context's tenant id. */
	public static void clear() {
		FORCED.remove();
		TENANT_DS_ALIAS.remove();
		if (ContextUtil.getCurrentTenantId() != null) {
			ContextUtil.setCurrentTenantId(null);
		}
	}

	private static class ForcedTenant {

		private final Map<String, Object> tenant;

		ForcedTenant(Map<String, Object> tenant) {
			this.tenant = tenant;
		}

		String getId() {
			Object id = tenant == null ? null : tenant.get("id");
			return id == null ? null : id.toString();
		}
	}
}
