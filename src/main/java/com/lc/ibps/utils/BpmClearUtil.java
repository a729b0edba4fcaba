/*
 * Starts the automatic cleanup jobs for process data, and all three are gated by the same
 * auto.clear.bpm.open switch, which defaults to true, so turning it off disables every one of
 * them. clear schedules a repeating ClearExecution. clearVariable and updateBpmnAsyncStatus hand
 * one-off executions to the once-only scheduler helper: one deletes a named process variable
 * through SQL_VAR, and one moves error records still in status N to the failure status. The
 * methods are independent and can be called in any order.
 */
package com.lc.ibps.utils;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.executions.ClearExecution;
import com.lc.ibps.executions.ClearVarExecution;
import com.lc.ibps.executions.RestoreAsyncStatusExecution;

import java.util.concurrent.TimeUnit;

import org.springframework.core.env.Environment;

public class BpmClearUtil {

	private static final String OPEN = "auto.clear.bpm.open";
	private static final String INTERVAL = "auto.clear.bpm.interval";
	private static final String HOUR = "auto.clear.bpm.hour";

	private static final String KEY = "business.auto.clear.bpm";
	private static final String ACTION = "clear";
	private static final String THREAD_GROUP_NAME = "auto-clear-bpm";

	private static final String ACTION_VAR = "clear.var";
	private static final String ACTION_BPMN_ASYNC = "update.bpmn.async";
	private static final String SQL_VAR = "DELETE FROM act_ru_variable WHERE name_ = 'processInstanceFunction';";
	private static final String SQL_BPM_ASYNC_SELECT = "select id_ from ibps_bpm_exec_err where status_ = 'N';";
	/**
	 * Built by concatenation when the class loads, so the status written is the FAILURE constant's
	 * value. The select uses the same status_ = 'N' condition, so both statements address the same
	 * rows.
	 */
	private static final String SQL_BPM_ASYNC_UPDATE  = "update ibps_bpm_exec_err set status_ ='"+ BpmnAsyncStatus.FAILURE.getValue() +"' WHERE status_ = 'N';";

	/**
	 * 自动清理开启时启动清理定时任务
	 *
	 * @param env
	 */
	public static void clear(Environment env) {
		boolean isOpen  = EnvUtil.getProperty(env, OPEN, Boolean.class, true);
		if (isOpen) {
		    // Defaults are a 58-minute period and hour 1, which is passed through unchanged to
		    // ClearExecution. Both values come from the auto.clear.bpm.* keys.
		    long period = EnvUtil.getProperty(env, INTERVAL, Long.class, 58L);
		    int hour = EnvUtil.getProperty(env, HOUR, Integer.class, 1);
			//启动部署到当前tomcat的定时任务
			ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1,THREAD_GROUP_NAME, 1, period, TimeUnit.MINUTES, new ClearExecution(KEY,ACTION,hour));
		}
	}


	public static void clearVariable(Environment env) {
		boolean isOpen  = EnvUtil.getProperty(env, OPEN, Boolean.class, true);
		if (isOpen) {
			//启动部署到当前tomcat的定时任务
			ScheduledUtil.createAndRunningOnceThreadPoolExecutor(1,THREAD_GROUP_NAME, 1, TimeUnit.MINUTES, new ClearVarExecution(KEY,ACTION_VAR,SQL_VAR));
		}
	}

	public static void updateBpmnAsyncStatus(Environment env) {
		boolean isOpen  = EnvUtil.getProperty(env, OPEN, Boolean.class, true);
		if (isOpen) {
			//启动部署到当前tomcat的定时任务
			ScheduledUtil.createAndRunningOnceThreadPoolExecutor(1,THREAD_GROUP_NAME, 1, TimeUnit.MINUTES, new RestoreAsyncStatusExecution(KEY,ACTION_BPMN_ASYNC,SQL_BPM_ASYNC_SELECT,SQL_BPM_ASYNC_UPDATE));
		}
	}
}
