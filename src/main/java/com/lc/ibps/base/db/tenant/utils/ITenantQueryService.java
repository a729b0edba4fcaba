package com.lc.ibps.base.db.tenant.utils;

import java.util.List;
import java.util.Map;

/**
 * The platform's tenant service as {@link TenantQueryUtil} reaches it. A tenant is a map with at least the
 * keys "id" and "code".
 */
public interface ITenantQueryService {

	/** The tenants that passed review and may use the given application. */
	List<Map<String, Object>> findAllPassed(String applicationName);

	/** The tenant with the given id, or null when there is none. */
	Map<String, Object> get(String tenantId);
}
