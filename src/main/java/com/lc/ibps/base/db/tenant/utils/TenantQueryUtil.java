package com.lc.ibps.base.db.tenant.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantException;

/**
 * Tenant lookups, through the platform's tenant service ({@link ITenantQueryService}).
 */
public class TenantQueryUtil {

	private TenantQueryUtil() {
	}

	/** The tenants that passed review for the application, each a map with the keys "id" and "code". */
	@SuppressWarnings("rawtypes")
	public static List<Map> findAllPassed(String applicationName) {
		List<Map<String, Object>> tenants = service().findAllPassed(applicationName);
		List<Map> result = new ArrayList<Map>();
		if (tenants != null) {
			result.addAll(tenants);
		}
		return result;
	}

	/** The tenant with the given id; null for a blank id or an unknown tenant. */
	public static Map<String, Object> get(String tenantId) {
		if (StringUtil.isBlank(tenantId)) {
			return null;
		}
		return service().get(tenantId);
	}

	private static ITenantQueryService service() {
		ITenantQueryService service = AppUtil.getBean(ITenantQueryService.class);
		if (service == null) {
			throw new TenantException("No tenant service is available");
		}
		return service;
	}
}
