/*
 * Stand-in for the platform's tenant service (another program of the platform): the tenant list, read from
 * the setting platform.tenants.
 */
package com.lc.ibps.base.saas.tenant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.db.tenant.utils.ITenantQueryService;

/**
 * The tenants, from the setting {@code platform.tenants} ("id1:code1,id2:code2"; an entry without a code
 * uses its id; empty by default). Every listed tenant has passed review and may use every application.
 */
@Component
public class PlatformTenantQueryService implements ITenantQueryService {

	private Map<String, String> tenants = Collections.emptyMap();

	@Value("${platform.tenants:}")
	public void setTenants(String setting) {
		Map<String, String> parsed = new LinkedHashMap<String, String>();
		if (setting != null) {
			for (String entry : setting.split(",")) {
				String item = entry.trim();
				if (item.isEmpty()) {
					continue;
				}
				int at = item.indexOf(':');
				String id = at < 0 ? item : item.substring(0, at).trim();
				String code = at < 0 ? item : item.substring(at + 1).trim();
				if (!id.isEmpty()) {
					parsed.put(id, code.isEmpty() ? id : code);
				}
			}
		}
		tenants = Collections.unmodifiableMap(parsed);
	}

	@Override
	public List<Map<String, Object>> findAllPassed(String applicationName) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, String> tenant : tenants.entrySet()) {
			result.add(tenant(tenant.getKey(), tenant.getValue()));
		}
		return result;
	}

	@Override
	public Map<String, Object> get(String tenantId) {
		String code = tenantId == null ? null : tenants.get(tenantId);
		return code == null ? null : tenant(tenantId, code);
	}

	private static Map<String, Object> tenant(String id, String code) {
		Map<String, Object> tenant = new LinkedHashMap<String, Object>();
		tenant.put("id", id);
		tenant.put("code", code);
		return tenant;
	}
}
