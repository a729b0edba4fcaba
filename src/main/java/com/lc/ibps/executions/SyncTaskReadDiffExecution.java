/*
 * Reads async-execution records up to a delayed cutoff time, first for the default (portal) data
 * source and then, when multi-tenancy is enabled, once for each tenant returned by
 * TenantQueryUtil.findAllPassed. apply checks a unique-handler validator for a fixed key and
 * returns without reading when it reports errors. Otherwise it computes the cutoff once and passes
 * it to readDatas, which builds a filter and delegates to BpmTaskSyncUtil.readDatasPublicBounded.
 * execForTenant switches the tenant object and data source around each tenant's read and restores
 * them afterwards, and apply's finally block clears thread state and releases the validator.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.async.AsyncConfig;
import com.lc.ibps.bpmn.async.AsyncRedissonManager;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.utils.BpmTaskSyncUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步任务读取流程实例差异数据任务
 */
public class SyncTaskReadDiffExecution implements Function<Void, Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskReadDiffExecution.class);

	/**
	 * Page size for both the query filter and the bounded reader; the constructor turns zero or
	 * negative values into 100.
	 */
	private int readSize;

	/**
	 * Number of minutes subtracted from the current time to form the cutoff; apply narrows it to
	 * int before use.
	 */
	private long delayedPeriod;

	private BpmExecErrRepository bpmExecErrRepository;

	private BpmExecErr bpmExecErr;

	private AsyncRedissonManager asyncRedissonManager;

	private AsyncConfig asyncConfig;

	private ITenantTokenService tokenService;
	
	/**
	 * Milliseconds added back onto the cutoff after the minutes are subtracted; negative values
	 * are stored as 0.
	 */
	private int delayedOffsetMs;

	public SyncTaskReadDiffExecution(int readSize, long delayedPeriod, BpmExecErrRepository bpmExecErrRepository, BpmExecErr bpmExecErr,
			AsyncRedissonManager asyncRedissonManager, AsyncConfig asyncConfig, ITenantTokenService tokenService, int delayedOffsetMs) {
		// Example: readSize -5 or 0 becomes 100, while 250 is kept as 250.
		this.readSize = 0 >= readSize ? 100 : readSize;
		this.delayedPeriod = delayedPeriod;
		this.bpmExecErrRepository = bpmExecErrRepository;
		this.bpmExecErr = bpmExecErr;
		this.asyncRedissonManager = asyncRedissonManager;
		this.asyncConfig = asyncConfig;
		this.tokenService = tokenService;
		this.delayedOffsetMs = 0 >= delayedOffsetMs ? 0 : delayedOffsetMs;
	}

	@Override
	public Void apply(Void t) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;

		try {
			String key = "business.auto.async.task.read.diff";
			// The same key is both the validator's name and the value validated, so every run of
			// this task checks the same unique entry.
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "read.diff", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[]{key});

			Date current = new Date();

			// This early return still passes through finally, so the validator is released even
			// when no data is read.
			if (null != errors && errors.hasError()) {
				return null;
			}

			// Example: now 10:00:00.000, delayedPeriod 5 and delayedOffsetMs 500 give a cutoff of
			// 09:55:00.500, and that one value is used for the portal and for every tenant.
			current = DateUtil.addMinutes(current, -Long.valueOf(delayedPeriod).intValue());
			current = DateUtil.addMilliseconds(current, delayedOffsetMs);
			
			// 读取【门户】数据
			readDatas(current);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful by portal", Thread.currentThread().getName());
			}

			if (TenantUtil.isTenantEnabled()) {
				// 设置TOKEN
				ContextUtil.setCurrentAccessToken(tokenService.getAccessToken());
				// Each map is expected to carry "id" and "code" entries, which execForTenant
				// reads.
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if (BeanUtils.isNotEmpty(allPassed)) {
					for (Map passed : allPassed) {
						execForTenant(current, passed);
					}
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful", Thread.currentThread().getName());
			}

		} catch (Exception e) {
			// Only an exception from the portal read, the token call or the tenant listing reaches
			// here, because execForTenant catches its own errors; any tenants not yet processed
			// are skipped for this run.
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Warning Async task read diff of {}", Thread.currentThread().getName(), e.getMessage());
			}
		} finally {
			// The token, data source and tenant set during the run are cleared, so later runs on
			// this pooled thread do not reuse them.
			DbContextHolder.clearDataSource();
			ContextUtil.cleanAll();
			TenantContext.clear();
			// The validator is null here if its creation threw, and it is still passed on.
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}

		return null;
	}

	private void readDatas(Date current) {
		// Unlike the incremental read task, no lower CREATE_TIME_ bound is added, so each run
		// reads up to the cutoff without a starting point.
		DefaultQueryFilter queryFilter = BpmTaskSyncUtil.createDefaultQueryFilter(readSize, bpmExecErrRepository, current);

		// Null is passed for the after-read callback and for the last-read time, and "read diff"
		// labels this reader.
		BpmTaskSyncUtil.readDatasPublicBounded(queryFilter, readSize, bpmExecErrRepository, asyncRedissonManager, asyncConfig, null, "read diff", null, current, tokenService, bpmExecErr);
	}

	private void execForTenant(Date current, Map passed) {
		// A missing id or code becomes an empty string instead of failing the conversion to a
		// string.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		try {
			// A blank alias leaves the current data source in place, so that tenant is read from
			// whatever source is already active.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());

			// 设置当前租户信息
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			if (StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			// 读取【租户】数据
			readDatas(current);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("{} - Async task read diff successful by tenant {}", Thread.currentThread().getName(), code);
			}
		} catch (Exception ignore) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("{} - Async task read diff by tenant {} of {}", Thread.currentThread().getName(), code, ignore.getMessage());
			}
		} finally {
			// 重置回当前默认的租户信息
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			TenantContext.clearForceTenantObject();
		}
	}
}
