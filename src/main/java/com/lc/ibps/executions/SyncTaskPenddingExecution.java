/*
 * Synchronizes pending task information by calling BpmTaskPendding.syncTaskPendding, first on the
 * default data source and then once per tenant when multi-tenancy is enabled. A unique-handler
 * validator on a fixed key with action sync gates the whole run, and a validation error skips it.
 * Each tenant pass forces the tenant object and switches to its data source alias when one exists,
 * then restores both. apply's finally block clears thread-bound context and hands the validator to
 * processAfterInvoke; failures are only logged.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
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
import com.lc.ibps.bpmn.domain.BpmTaskPendding;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * @Description 同步流程待办信息
 */
public class SyncTaskPenddingExecution implements Function<Void, Void> {

	private final static Logger LOGGER = LoggerFactory.getLogger(SyncTaskPenddingExecution.class);
	
	@Override
	public Void apply(Void t) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			
			// 唯一性校验，校验不通过则不执行
			String key = "business.auto.sync.task.pending";
			// The same key serves as the validator key and as the single value validated.
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "sync", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[] { key });
			// Returning here still runs the finally block, so context is cleared and the validator
			// processed.
			if (null != errors && errors.hasError()) {
				return null;
			}
			
			// The bean is looked up on each call and syncs against whichever data source is
			// current.
			BpmTaskPendding bpmTaskPendding = AppUtil.getBean(BpmTaskPendding.class);
			bpmTaskPendding.syncTaskPendding();

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task pendding successful by portal");
			}
			
			///////// 执行租户的数据 /////////
			if(TenantUtil.isTenantEnabled()) {
				ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
				
				// The tenant list below is queried after this access token is set.
				ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
				
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if(BeanUtils.isNotEmpty(allPassed)) {
					for(Map passed : allPassed) {
						// importForTenant catches its own failures, so one tenant's error does not
						// stop the rest.
						importForTenant(passed);
					}
				}
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task pendding successful");
			}
		} catch (Exception e) {
			// Errors from validation, the default sync or the tenant lookup are logged as warnings
			// and not rethrown.
			LOGGER.warn("Sync task pendding of {}", e.getMessage());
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
			
			// Runs after cleanup; it receives null if creating the validator threw.
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
		return null;
	}

	/**
	 * @Description 执行租户的数据
	 * @param passed
	 */
	private void importForTenant(Map passed) {
		// A missing id or code becomes an empty string; code is used only in log messages.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		
		try {
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			
			// 切换数据源
			if(StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			BpmTaskPendding bpmTaskPendding = AppUtil.getBean(BpmTaskPendding.class);
			bpmTaskPendding.syncTaskPendding();
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sync task pendding successful by tenant {}", code);
			}
		} catch (Exception ignore) {
			LOGGER.warn("Sync task pendding by tenant {} of {}", code, ignore.getMessage());
		} finally {
			// Runs even after a failure: the data source is reset to TenantContext's alias before
			// the forced tenant is cleared.
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			
			TenantContext.clearForceTenantObject();
		}
	}
}
