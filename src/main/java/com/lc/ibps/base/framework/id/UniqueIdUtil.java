package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/** New primary keys: time-ordered, unique across threads. */
public final class UniqueIdUtil {

	private UniqueIdUtil() {
	}

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
