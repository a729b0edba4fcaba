/*
 * Runs a select-then-update pass over asynchronous process records, first on the current default
 * data source and then once per tenant when multi-tenancy is enabled. A unique-handler validator
 * built from key and actionBpmnAsync gates the whole run, and a validation error skips all SQL.
 * exec() runs the select and, only when it returns rows, runs the update and evicts those rows'
 * ids from the BpmExecErr cache. Each tenant pass forces the tenant object and may switch the data
 * source, then restores both. apply's finally block clears thread-bound request, tenant,
 * transaction and data source context and hands the validator to processAfterInvoke.
 */
package com.lc.ibps.executions;

import com.google.common.collect.Lists;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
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
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.cloud.request.RequestLocal;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * @Description
 * 设置延时任务状态
 */
public class RestoreAsyncStatusExecution implements Function<Void, Void>, Serializable{

	private static final long serialVersionUID = 272027279409904765L;

	private final static Logger LOGGER = LoggerFactory.getLogger(RestoreAsyncStatusExecution.class);
	
	/**
	 * Used both to build the unique validator and as the single value it validates.
	 */
	private String key;
	private String actionBpmnAsync;
	/**
	 * Run through MybatisTemplateProvider.query; its rows decide whether the update runs and
	 * supply the ids to evict.
	 */
	private String sqlBpmAsyncSelect;
	/**
	 * Executed once per pass, as one statement, and only when the select returned at least one
	 * row.
	 */
	private String sqlBpmAsyncUpdate;
	
	/**
	 * @Description 
	 * 还原执行器
	 */
	public RestoreAsyncStatusExecution(String key, 
							String actionBpmnAsync, 
							String sqlBpmAsyncSelect, 
							String sqlBpmAsyncUpdate) {
		this.key = key; 
		this.actionBpmnAsync = actionBpmnAsync;
		this.sqlBpmAsyncSelect = sqlBpmAsyncSelect;
		this.sqlBpmAsyncUpdate = sqlBpmAsyncUpdate;
	}
	
	/**
	 * The argument is ignored and every path returns null; exceptions are logged, never rethrown.
	 */
	@Override
	public Void apply(Void t) {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			
			// 唯一性校验，校验不通过则不执行
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, actionBpmnAsync, null, null);
			// A failed uniqueness check returns before any SQL, but the finally block still clears
			// context and processes the validator.
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(new String[] { key });
			if (null != errors && errors.hasError()) {
				return null;
			}
			
			// The default data source is handled before any tenant switch happens.
			boolean exec = exec();
			
			if(exec && LOGGER.isDebugEnabled()) {
				LOGGER.debug("update bpmn async status successful by portal");
			}
			
			///////// 执行租户的数据 /////////
			if(TenantUtil.isTenantEnabled()) {
				ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
				
				ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
				
				// Each tenant is processed in turn; executeForTenant catches its own failures, so
				// one tenant's error does not stop the loop.
				List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
				if(BeanUtils.isNotEmpty(allPassed)) {
					for(Map passed : allPassed) {
						executeForTenant(passed);
					}
				}
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("update bpmn async status successful");
			}
		} catch (Exception e) {
			LOGGER.warn("update bpmn async status to {}", e.getMessage());
		} finally {
			// 清理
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
	 * Both statements run against whichever data source is current, which is why tenant passes
	 * switch before calling this. Example: select returns two rows whose id_ values are a and b,
	 * the update runs once, evict receives [a, b] and true is returned.
	 */
	private boolean exec() {
		MybatisTemplateProvider mybatisTemplateProvider = AppUtil.getBean(MybatisTemplateProvider.class);
		
		List<?> updates = mybatisTemplateProvider.query(sqlBpmAsyncSelect);
		if(BeanUtils.isNotEmpty(updates)) {
			mybatisTemplateProvider.execute(sqlBpmAsyncUpdate);
			
			// 清除缓存
			BpmExecErr bpmExecErr = AppUtil.getBean(BpmExecErr.class);
			List<String> pks = Lists.newArrayList();
			for(Object update : updates) {
				@SuppressWarnings("unchecked")
				Map<String, Object> data = (Map<String, Object>)update;
				// The id_ key is matched ignoring case; a row without it adds null to the list.
				String pk = (String) MapUtil.getCaseInsensitive(data, "id_");
				pks.add(pk);
			}
			bpmExecErr.evict(pks);
			
			return true;
		}
		return false;
	}

	/**
	 * @Description 执行租户的数据
	 * @param passed
	 */
	private void executeForTenant(Map passed) {
		// A missing id or code becomes an empty string; code is used only in log messages.
		String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
		String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
		
		try {
			// When the alias is blank, exec runs on the data source already current.
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
			
			TenantContext.forceTenantObject(TenantQueryUtil.get(id));
			
			// 切换数据源
			if(StringUtil.isNotBlank(dsAlias)) {
				DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
			}
			
			boolean exec = exec();
			
			if(exec && LOGGER.isDebugEnabled()) {
				LOGGER.debug("update bpmn async status successful by tenant {}", code);
			}
		} catch (Exception ignore) {
			LOGGER.warn("update bpmn async status by tenant {} to {}", code, ignore.getMessage());
		} finally {
			// Runs even after a failure: the data source is reset to TenantContext's alias before
			// the forced tenant is cleared, so the next tenant starts from the same state.
			DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
			
			TenantContext.clearForceTenantObject();
		}
	}
}
