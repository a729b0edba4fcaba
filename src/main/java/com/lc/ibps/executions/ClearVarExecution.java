/*
 * Runs one configured SQL statement through MybatisTemplateProvider, first on the current data
 * source and then, when multi-tenancy is on, once for each tenant of this application on that
 * tenant's data source. A unique-handler validator built from key and actionVar gates each call to
 * apply, and any error it reports skips both the main and the tenant runs. Key, action and
 * statement are fixed by the constructor. Failures are logged at warn level and never thrown, and
 * the finally block clears data source, request, tenant, transaction and process context from the
 * thread on every exit.
 */
package com.lc.ibps.executions;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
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
import com.lc.ibps.cloud.request.RequestLocal;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

public class ClearVarExecution implements Function<Void, Void>, Serializable {

	private static final long serialVersionUID = 272027279409904765L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ClearVarExecution.class);

	/**
	 * Used both to build the validator and as the value it validates.
	 */
	private String key;
	private String actionVar;
	/**
	 * Statement text executed unchanged on each data source.
	 */
	private String sqlVar;

	public ClearVarExecution(final String key, final String actionVar, final String sqlVar) {
	    this.key = key;
	    this.actionVar = actionVar;
	    this.sqlVar = sqlVar;
    }

    @Override
    public Void apply(Void t) {
        // Declared before the try so the finally block can release it, null if creation throws.
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, actionVar, null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            // A reported error returns before any SQL runs, for tenants too.
            if (null != errors && errors.hasError()) {
                return null;
            }

            MybatisTemplateProvider mybatisTemplateProvider = AppUtil.getBean(MybatisTemplateProvider.class);
            // The statement is passed as given, with no check in this class, to the main data
            // source first.
            mybatisTemplateProvider.execute(sqlVar);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm variable of 'processInstanceFunction' successful by portal");
            }

            if (TenantUtil.isTenantEnabled()) {
                ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
                // The tenant service's access token becomes the current token before tenants are
                // looked up.
                ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
                List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                if (BeanUtils.isNotEmpty(allPassed)) {
                    for (Map passed : allPassed) {
                        // Each tenant runs in its own try, so a statement failing on one tenant
                        // logs a warning and the loop moves on.
                        executeForTenant(passed);
                    }
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm variable of 'processInstanceFunction' successful");
            }
        } catch (Exception e) {
            // Any failure outside the per-tenant handling is logged and swallowed; apply returns
            // null on every path.
            LOGGER.warn("Clear bpm variable of 'processInstanceFunction' to {}", e.getMessage());
        } finally {
            // Runs on every exit, including the early return after a validation error.
            DbContextHolder.clearDataSource();
            RequestContextHolder.resetRequestAttributes();
            RequestContext.clearHttpReqResponse();
            ContextUtil.cleanAll();
            ThreadContextUtil.cleanAll();
            TenantContext.clear();
            RequestLocal.remove();
            TransactionHelper.clearTransactionData();
            BpmnContextUtil.cleanAll();
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
        }
        return null;
    }

    private void executeForTenant(Map passed) {
        // A missing id or code becomes an empty string rather than causing a null dereference.
        String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
        String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
        try {
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
            TenantContext.forceTenantObject(TenantQueryUtil.get(id));
            // With a blank alias the data source is not switched, so the statement runs again on
            // whatever data source is current.
            if (StringUtil.isNotBlank(dsAlias)) {
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }

            MybatisTemplateProvider mybatisTemplateProvider = AppUtil.getBean(MybatisTemplateProvider.class);
            mybatisTemplateProvider.execute(sqlVar);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm variable of 'processInstanceFunction' successful by tenant {}", code);
            }
        } catch (Exception ignore) {
            LOGGER.warn("Clear bpm variable of 'processInstanceFunction' by tenant {} to {}", code, ignore.getMessage());
        } finally {
            // Resets the data source to the alias TenantContext reports, read before the forced
            // tenant is dropped on the next line, so the next tenant starts from that state.
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            TenantContext.clearForceTenantObject();
        }
    }
}
