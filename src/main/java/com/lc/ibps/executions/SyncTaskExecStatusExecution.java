/*
 * Calls BpmExecErr.recoverExecStatus with a cutoff time, a target status and a cause, first on the
 * default data source and then once per tenant when multi-tenancy is enabled. apply computes one
 * cutoff, the current time minus interruptedPeriod minutes, and every pass reuses that same
 * cutoff, the status converted from recoverStatus and recoverCause. Each tenant pass forces the
 * tenant object and may switch the data source, restoring both in its own finally block. apply's
 * finally clears all thread-bound context, and failures are logged as warnings, never rethrown.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * @Description
 * 恢复异步任务占用的状态
 */
public class SyncTaskExecStatusExecution implements Function<Void, Void> {

	private final static Logger LOGGER =LoggerFactory.getLogger(SyncTaskExecStatusExecution.class);
	
	/**
	 * Minutes subtracted from the current time to build the cutoff; it is narrowed to int before
	 * use.
	 */
	private long interruptedPeriod;
	private BpmExecErr bpmExecErr;
	/**
	 * Converted with BpmnAsyncStatus.to on every pass, default and tenant alike.
	 */
	private String recoverStatus;
	private String recoverCause;
	
	/**
	 * @Description 
	 * 异常中断的恢复期间
	 */
	public SyncTaskExecStatusExecution(long interruptedPeriod, BpmExecErr bpmExecErr, String recoverStatus, String recoverCause) {
		this.interruptedPeriod = interruptedPeriod;
		this.bpmExecErr = bpmExecErr;
		this.recoverStatus = recoverStatus;
		this.recoverCause = recoverCause;
	}

	@Override
	public Void apply(Void t) {
		try {
			// 恢复异步消息状态，时间提前中断期间的分钟数
			Date last = new Date();
			// Example: at 10:30 with interruptedPeriod 15 the cutoff is 10:15. A value above
			// Integer.MAX_VALUE wraps when narrowed to int before being negated.
			last = DateUtil.addMinutes(last, -Long.valueOf(interruptedPeriod).intValue());
			
			bpmExecErr.recoverExecStatus(last, BpmnAsyncStatus.to(recoverStatus), recoverCause);
			
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("{} - Async task recover status successful by portal", Thread.currentThread().getName());
			}
			
			///////// 执行租户的数据 /////////
			if(TenantUtil.isTenantEnabled()) {
				ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
				
				// The tenant list below is queried after this access token is set.
				ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
				
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if(BeanUtils.isNotEmpty(allPassed)) {
					for(Map passed : allPassed) {
						// Every tenant receives the same cutoff, so all passes compare against one
						// moment.
						recoverExecStatusForTenant(passed, last);
					}
				}
			}
			
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("{} - Async task recover status successful", Thread.currentThread().getName());
			}
		} catch (Exception e) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task recover status of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// 清理数据源上下文
			DbContextHolder.clearDataSource();
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			RequestLocal.remove();
			TransactionHelper.clearTransactionData();
			BpmnContextUtil.cleanAll();
		}
		return null;
	}

	/**
	 * @Description 执行租户的数据
	 * @param passed
	 * @param last
	 */
	private void recoverExecStatusForTenant(Map passed, Date last) {
		// A missing id or code becomes an empty string; code is used only in log messages.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		
		try {
			// The tenant is forced before the alias is resolved; if either step throws, the
			// finally block still resets the data source and clears the force.
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			
			// 切换数据源
			if(StringUtil.isNotBlank(dsAlias)) {
				// When the alias is blank, recovery runs on the data source already current.
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			bpmExecErr.recoverExecStatus(last, BpmnAsyncStatus.to(recoverStatus), recoverCause);
			
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("{} - Async task recover status successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task recover status by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// Reset to TenantContext's alias before the forced tenant is cleared, so the next
			// tenant starts from the same state.
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			
			TenantContext.clearForceTenantObject();
		}
	}
}
