package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * The data source this thread works on: its alias and database type. This service has one data source,
 * so the alias is recorded (for the tenant in hand) and does not switch connections.
 */
public class DbContextHolder {

	private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<String>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<String>();

	private DbContextHolder() {
	}

	/** Sets the alias and database type; a blank alias means the default data source. */
	public static void setDataSource(String dsAlias, String dbType) {
		if (StringUtil.isBlank(dsAlias)) {
			clearDataSource();
			return;
		}
		DATA_SOURCE.set(dsAlias);
		if (StringUtil.isBlank(dbType)) {
			DB_TYPE.remove();
		} else {
			DB_TYPE.set(dbType);
		}
	}

	/** The alias set on this thread, or null for the default data source. */
	public static String getDataSource() {
		return DATA_SOURCE.get();
	}

	/** The database type set on this thread, or null. */
	public static String getDbType() {
		return DB_TYPE.get();
	}

	/** Back to the default data source. */
	public static void clearDataSource() {
		DATA_SOURCE.remove();
		DB_TYPE.remove();
	}
}
