/*
 * Runs one pass that syncs task revokability, first on the active data source and then, when
 * tenancy is enabled, once for each tenant the tenant query lists. A unique-handler validator
 * keyed on a fixed string guards the pass, and a reported validation error ends it before any
 * sync. apply logs any failure as a warning. Its finally block resets every context holder used
 * and hands the validator to processAfterInvoke. importForTenant switches the tenant and data
 * source for one tenant and restores them afterwards, so a failing tenant only logs a warning and
 * the loop moves on.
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
import com.lc.ibps.bpmn.domain.BpmTaskRevokable;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

public class SyncTaskRevokableExecution implements Function<Void, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncTaskRevokableExecution.class);

    @Override
    public Void apply(Void t) {
        // Declared outside the try so the finally block can reach it; it is still null there if
        // creating the validator throws.
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            String key = "business.auto.sync.task.revokable";
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "sync", null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            // An error from validation ends the pass before any sync, but the finally block still
            // runs its cleanup.
            if (null != errors && errors.hasError()) {
                return null;
            }

            BpmTaskRevokable bpmTaskRevokable = AppUtil.getBean(BpmTaskRevokable.class);
            bpmTaskRevokable.syncTaskRevokable();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sync task revokable successful by portal");
            }

            if (TenantUtil.isTenantEnabled()) {
                ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
                // The tenant service's access token is placed in the context before the tenant
                // list is queried, so the query and the per-tenant syncs run with it.
                ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
                List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                // A null or empty tenant list skips the per-tenant loop, leaving only the sync on
                // the active data source.
                if (BeanUtils.isNotEmpty(allPassed)) {
                    for (Map passed : allPassed) {
                        importForTenant(passed);
                    }
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sync task revokable successful");
            }
        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so callers get null whether the
            // pass succeeded or failed.
            LOGGER.warn("Sync task revokable of {}", e.getMessage());
        } finally {
            // Resets the data source, request, context, tenant, transaction and BPMN holders,
            // whether the pass succeeded, returned early or threw.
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

    /**
     * A missing "id" or "code" entry becomes an empty string, so a map without "code" logs its
     * messages under tenant "".
     */
    private void importForTenant(Map passed) {
        String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
        String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
        try {
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
            // The tenant object is forced before the data source switch and the sync, and it is
            // cleared again in the finally block below.
            TenantContext.forceTenantObject(TenantQueryUtil.get(id));

            // A blank alias leaves the current data source in place, so the sync then runs against
            // whatever source was already active.
            if (StringUtil.isNotBlank(dsAlias)) {
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }
            BpmTaskRevokable bpmTaskRevokable = AppUtil.getBean(BpmTaskRevokable.class);
            bpmTaskRevokable.syncTaskRevokable();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sync task revokable successful by tenant {}", code);
            }
        } catch (Exception ignore) {
            LOGGER.warn("Sync task revokable by tenant {} of {}", code, ignore.getMessage());
        } finally {
            // Restores the data source to TenantContext's tenant alias and drops the forced tenant
            // after each tenant, even on failure, so the next loop iteration starts from the same
            // state.
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            TenantContext.clearForceTenantObject();
        }
    }
}
