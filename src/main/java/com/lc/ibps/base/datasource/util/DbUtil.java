package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;

/**
 * Database helpers.
 */
public class DbUtil {

	/** The database type of the data source. */
	private static final String DB_TYPE = "mysql";

	private DbUtil() {
	}

	/** The database type of this thread's data source, else {@value #DB_TYPE}. */
	public static String getCurDBtype() {
		String dbType = DbContextHolder.getDbType();
		if (StringUtil.isNotBlank(dbType)) {
			return dbType;
		}
		return DB_TYPE;
	}
}
