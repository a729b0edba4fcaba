package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * Tenancy switches. Tenancy is off unless the setting {@code ibps.tenant.enable} is true.
 */
public class TenantUtil {

	public static final String ENABLE_KEY = "ibps.tenant.enable";
	/** The provider (the platform installation) whose tenants this service serves. */
	private static final String PROVIDER_ID = "default";

	private TenantUtil() {
	}

	public static boolean isTenantEnabled() {
		return Boolean.TRUE.equals(AppUtil.getProperty(ENABLE_KEY, Boolean.class, Boolean.FALSE));
	}

	public static String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Tenant data-source aliases.
	 */
	public static class TenantSchemaUtil {

		private TenantSchemaUtil() {
		}

		/**
		 * The alias of the tenant's data source, "tenant_{providerId}_{tenantId}"; "" (keep the current data
		 * source) when tenancy is off or there is no tenant.
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			if (!isTenantEnabled() || StringUtil.isBlank(tenantId)) {
				return "";
			}
			if (StringUtil.isBlank(providerId)) {
				return StringUtil.build("tenant_", tenantId);
			}
			return StringUtil.build("tenant_", providerId, "_", tenantId);
		}
	}
}
