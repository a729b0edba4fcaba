package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/**
 * Database helpers.
 */
public class DbUtil {

	/** The setting naming the database type of the data source. */
	public static final String DB_TYPE_KEY = "ibps.datasource.db-type";
	public static final String DEFAULT_DB_TYPE = "mysql";

	private DbUtil() {
	}

	/** The database type of this thread's data source, else the configured one (default "mysql"). */
	public static String getCurDBtype() {
		String dbType = DbContextHolder.getDbType();
		if (StringUtil.isNotBlank(dbType)) {
			return dbType;
		}
		return AppUtil.getProperty(DB_TYPE_KEY, String.class, DEFAULT_DB_TYPE);
	}
}
