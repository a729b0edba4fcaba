/*
 * Reads async-execution records incrementally for the portal and then, when multi-tenancy is
 * enabled, for each tenant returned by TenantQueryUtil.findAllPassed, resuming from a per-tenant
 * timestamp kept in a Redisson atomic long. apply checks a unique-handler validator for a fixed
 * key, takes the current time once and calls readDatas, first directly and then through
 * execForTenant for each tenant. readDatas reads the stored timestamp for the current tenant id
 * and limits the filter to records created at or after that time minus offsetMs. It then hands a
 * SetTimeExecution built from the counter and the run time to
 * BpmTaskSyncUtil.readDatasPublicBounded. The finally block clears data source, request, context,
 * thread, tenant, transaction and BPMN state and releases the validator.
 */
package com.lc.ibps.executions;

import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.utils.BpmTaskSyncUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 异步任务读取流程实例数据任务
 */
public class SyncTaskReadExecution implements Function<Void, Void> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskReadExecution.class);

	private int readSize;

	private BpmExecErrRepository bpmExecErrRepository;

	private BpmExecErr bpmExecErr;

	private AsyncRedissonManager asyncRedissonManager;

	private AsyncConfig asyncConfig;

	private ITenantTokenService tokenService;
	
	/**
	 * Overlap window in milliseconds subtracted from the stored timestamp; negative values are
	 * stored as 0.
	 */
	private int offsetMs;

	public SyncTaskReadExecution(int readSize, BpmExecErrRepository bpmExecErrRepository,
			BpmExecErr bpmExecErr, AsyncRedissonManager asyncRedissonManager, 
			AsyncConfig asyncConfig, ITenantTokenService tokenService, int offsetMs) {
		// Zero or negative page sizes fall back to 100.
		this.readSize = 0 >= readSize ? 100 : readSize;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.bpmExecErr = bpmExecErr;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.tokenService = tokenService;
		this.offsetMs = 0 >= offsetMs ? 0 : offsetMs;
	}

	@Override
	public Void apply(Void t) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;

		try {
			String key = "business.auto.async.task.read";
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "read", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[]{key});

			// The time is taken once, before the guard check, so the portal and all tenants share
			// the same upper bound and the same value given to SetTimeExecution.
			Date current = new Date();

			// Returning here still runs finally, which releases the validator.
			if (null != errors && errors.hasError()) {
				return null;
			}

			// 门户读取数据
			readDatas(current);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful by portal", Thread.currentThread().getName());
			}

			if (TenantUtil.isTenantEnabled()) {
				// 设置TOKEN
				ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						execForTenant(current, passed);
					}
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful", Thread.currentThread().getName());
			}
		} catch (Exception e) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task read of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// Every kind of thread-bound state the run may have set is cleared, so nothing leaks
			// into later work on the same thread.
			DbContextHolder.clearDataSource();
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			RequestLocal.remove();
			// 清理事务
			TransactionHelper.clearTransactionData();

			BpmnContextUtil.cleanAll();

			// Runs last and receives null if the validator was never created.
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
		return null;
	}

	private void readDatas(Date current) {
		// 当前租户id
		String tenantId = TenantContext.getCurrentTenantId();
		// A separate counter is kept for each tenant id, so the portal and each tenant resume from
		// their own timestamp.
		RAtomicLong readTimestamp = asyncRedissonManager.getSize("read-timestamp." + tenantId);

		// An unset Redisson atomic long reads as 0, which is treated as "no previous read".
		long readTimestampValue = readTimestamp.get();

		DefaultQueryFilter queryFilter = BpmTaskSyncUtil.createDefaultQueryFilter(readSize, bpmExecErrRepository, current);
		
		// Stays null on a first read and is passed on as the last-read time.
		Date last = null;
		
		// 校正同步时间
		if (readTimestampValue > 0) {
			// Example: stored 10:00:00.000 and offsetMs 2000 give CREATE_TIME_ >= 09:59:58.000, so
			// records near the previous boundary are read again.
			last = new Date(readTimestampValue);
			last = DateUtil.addMilliseconds(last, -offsetMs);

			queryFilter.addFilterWithRealValue("CREATE_TIME_", last, last, QueryOP.GREAT_EQUAL, FieldRelation.AND);
		}

		// The counter and the run time go to SetTimeExecution, which is the callback given to the
		// bounded reader; "read" labels this reader.
		BpmTaskSyncUtil.readDatasPublicBounded(queryFilter, readSize, bpmExecErrRepository,
				asyncRedissonManager, asyncConfig,
				new SetTimeExecution(readTimestamp, current), "read", last, current, tokenService, bpmExecErr);

	}

	/**
	 * 加载对应的租户数据
	 */
	protected void execForTenant(Date current, Map tenant){
		// A missing id or code becomes an empty string.
		String id = Optional.ofNullable(tenant.get("id")).orElse("").toString();
		String code = Optional.ofNullable(tenant.get("code")).orElse("").toString();
		try {
			// A blank alias keeps the currently active data source for this tenant's read.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());

			// 设置当前租户信息
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			if (StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			// 读取【租户】数据
			readDatas(current);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task read by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// 重置回当前默认的租户信息
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			TenantContext.clearForceTenantObject();
		}

	}
}
