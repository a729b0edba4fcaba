/*
 * Hands one AutoRestoreExecution to the once-only scheduler helper with no property switch, so
 * every call submits it.
 */
package com.lc.ibps.utils;

import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.executions.AutoRestoreExecution;

import java.util.concurrent.TimeUnit;

public class BpmRestoreUtil {

	public static void autoRestore() {
		//启动部署到当前tomcat的定时任务
		ScheduledUtil.createAndRunningOnceThreadPoolExecutor(1, 1, TimeUnit.MINUTES, new AutoRestoreExecution());
	}

}
