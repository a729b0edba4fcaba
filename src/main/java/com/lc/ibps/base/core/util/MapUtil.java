package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * Map helpers.
 */
public class MapUtil {

	private MapUtil() {
	}

	/**
	 * The value under the key, matched first exactly and then ignoring case (database drivers differ in the
	 * case of column names); null when there is no such key or no map.
	 */
	public static Object getCaseInsensitive(Map<String, Object> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		if (map.containsKey(key)) {
			return map.get(key);
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}
}
