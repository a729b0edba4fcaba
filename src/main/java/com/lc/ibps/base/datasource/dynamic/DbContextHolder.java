package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * The data source this thread works on: its database type. This service has one data source, so the alias
 * does not switch connections; a blank alias means the default data source.
 */
public class DbContextHolder {

	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<String>();

	private DbContextHolder() {
	}

	/** Sets the database type; a blank alias means the default data source. */
	public static void setDataSource(String dsAlias, String dbType) {
		if (StringUtil.isBlank(dsAlias) || StringUtil.isBlank(dbType)) {
			clearDataSource();
			return;
		}
		DB_TYPE.set(dbType);
	}

	/** The database type set on this thread, or null. */
	public static String getDbType() {
		return DB_TYPE.get();
	}

	/** Back to the default data source. */
	public static void clearDataSource() {
		DB_TYPE.remove();
	}
}
