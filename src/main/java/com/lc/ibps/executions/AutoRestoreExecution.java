/*
 * Copies, for each deployed process definition whose global form has the INNER category and a
 * non-blank form value, that value into the definition's form key, then writes all changed
 * definitions back in one batch update. A unique-handler validator under the key
 * 'business.auto.restore.def' gates the run, and any error it reports skips the job. The restore
 * runs once against the current data source, then, when multi-tenancy is on, once for each tenant
 * returned by findAllPassed, switching data source and forcing the tenant object around each pass.
 * The finally block clears data source, request, tenant, transaction and process context from the
 * thread on every exit.
 */
package com.lc.ibps.executions;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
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
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.cloud.request.RequestLocal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

public class AutoRestoreExecution implements Function<Void, Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoRestoreExecution.class);

    @Override
    public Void apply(Void t) {
        // Declared before the try so the finally block can pass it to processAfterInvoke; it is
        // still null there if creation throws.
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            String key = "business.auto.restore.def";
            // The same key is used to build and to validate; a reported error returns before any
            // data source is touched, and tenants are skipped too.
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, "restore", null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            if (null != errors && errors.hasError()) {
                return null;
            }

            // The main data source is processed first, before any tenant switch.
            restore();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Auto restore def successful by portal");
            }

            if (TenantUtil.isTenantEnabled()) {
                ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
                // The tenant service's access token becomes the current token before tenants are
                // looked up.
                ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
                // Tenants are looked up by this application's name; each is handled in its own
                // try, so one failing tenant logs a warning and the loop moves on.
                List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                if (BeanUtils.isNotEmpty(allPassed)) {
                    for (Map passed : allPassed) {
                        restoreForTenant(passed);
                    }
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Auto restore def successful");
            }
        } catch (Exception e) {
            // Any failure outside the per-tenant handling is logged at warn level and swallowed;
            // apply returns null on every path.
            LOGGER.warn("Auto restore def of {}", e.getMessage());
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
            // Released last, after the thread state has been cleared.
            HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
        }
        return null;
    }

    private void restoreForTenant(Map passed) {
        // A missing id or code becomes an empty string, so toString is never called on null.
        String id = Optional.ofNullable(passed.get("id")).orElse("").toString();
        String code = Optional.ofNullable(passed.get("code")).orElse("").toString();
        try {
            // When the resolved alias is blank the data source is not switched, so restore runs on
            // whatever data source is current.
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
            TenantContext.forceTenantObject(TenantQueryUtil.get(id));
            if (StringUtil.isNotBlank(dsAlias)) {
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }

            restore();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Auto restore def successful by tenant {}", code);
            }
        } catch (Exception ignore) {
            LOGGER.warn("Auto restore def by tenant {} of {}", code, ignore.getMessage());
        } finally {
            // Resets the data source to the alias TenantContext reports, read before the forced
            // tenant is dropped on the next line.
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            TenantContext.clearForceTenantObject();
        }
    }

    private void restore() {
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        // Paging is cleared on the filter, and the condition below selects rows whose STATUS_
        // equals deploy.
        queryFilter.setPage(null);
        queryFilter.addFilterWithRealValue("STATUS_", "deploy", "deploy", QueryOP.EQUAL);

        BpmDefineRepository bpmDefineRepository = AppUtil.getBean(BpmDefineRepository.class);
        List<BpmDefinePo> bpmDefinePoList = bpmDefineRepository.query(queryFilter);
        if (BeanUtils.isEmpty(bpmDefinePoList)) {
            return ;
        }

        IBpmDefineReader bpmDefineReader = AppUtil.getBean(IBpmDefineReader.class);
        IBpmProcDefine<IBpmProcExtendDefine> bpmProcDefine = null;
        IBpmProcExtendDefine bpmProcExtendDefine = null;
        IExtForm globalForm = null;
        List<BpmDefinePo> updates = Lists.newArrayList();
        for(BpmDefinePo bpmDefinePo : bpmDefinePoList) {
            // Definitions the reader cannot resolve are skipped.
            bpmProcDefine = bpmDefineReader.getBpmProcDefine(bpmDefinePo.getDefId());
            if (BeanUtils.isEmpty(bpmProcDefine)) {
                continue;
            }

            bpmProcExtendDefine =  bpmProcDefine.getBpmProcExtendDefine();
            globalForm = bpmProcExtendDefine.getGlobalForm();
            // A missing global form, or one whose type is not INNER, leaves the row out.
            if (BeanUtils.isEmpty(globalForm) || !FormCategory.INNER.equals(globalForm.getType())) {
                continue;
            }

            String formKey = globalForm.getFormValue();
            // A blank form value leaves the row out, so no stored form key is replaced by a blank.
            if (StringUtil.isNotBlank(formKey)) {
                bpmDefinePo.setFormKey(formKey);
                updates.add(bpmDefinePo);
            }
        }

        // No batch call when no row changed.
        if (BeanUtils.isEmpty(updates)) {
            return ;
        }

        BpmDefine bpmDefine = AppUtil.getBean(BpmDefine.class);
        // One batch write for all changed rows of the current data source.
        bpmDefine.updateBatch(updates);
    }
}
