/*
 * Clears process instance history through the BpmInstHis domain bean, first on the current data
 * source and then, when multi-tenancy is on, once for each tenant found for this application. A
 * run goes ahead only when the unique-handler validator built from key and action reports no error
 * and the current hour equals the configured hour. Key, action and hour are set once by the
 * constructor and shared by each call to apply. The finally block clears data source, request,
 * tenant, transaction and process context from the thread on every exit.
 */
package com.lc.ibps.executions;

import cn.hutool.core.date.DateUtil;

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
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.cloud.request.RequestLocal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

public class ClearExecution implements Function<Void, Void>, Serializable {

	private static final long serialVersionUID = 272027279409904765L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ClearExecution.class);

	/**
	 * Used both to build the validator and as the value it validates.
	 */
	private String key;
	private String action;
	/**
	 * Compared to the 24-hour clock hour, 0 to 23: with hour 2 the clear runs only when apply is
	 * called between 02:00 and 02:59, and a value outside 0 to 23 never matches.
	 */
	private int hour;

	public ClearExecution(final String key, final String action, final int hour) {
	    this.key = key;
	    this.action = action;
	    this.hour = hour;
    }

    @Override
    public Void apply(Void t) {
        // Declared before the try so the finally block can release it, null if creation throws.
        IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
        try {
            // The validator is checked before the hour, so it is created and released even in
            // hours when nothing is cleared.
            uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator2(key, action, null, null);
            HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
            if (null != errors && errors.hasError()) {
                return null;
            }

            // only run during the configured hour of the day
            int currentHour =  DateUtil.hour(new Date(), true);
            if (currentHour != hour) {
                return null;
            }

            // The bean is fetched from the application context on each run.
            BpmInstHis bpmInstHis = AppUtil.getBean(BpmInstHis.class);
            bpmInstHis.clear();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm successful by portal");
            }

            if (TenantUtil.isTenantEnabled()) {
                ITenantTokenService tenantTokenService = AppUtil.getBean(ITenantTokenService.class);
                // The tenant service's access token becomes the current token before tenants are
                // looked up.
                ContextUtil.setCurrentAccessToken(tenantTokenService.getAccessToken());
                List<Map> allPassed = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
                if (BeanUtils.isNotEmpty(allPassed)) {
                    for (Map passed : allPassed) {
                        // Each tenant runs in its own try, so one failure only logs a warning and
                        // the loop moves on.
                        executeForTenant(passed);
                    }
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm successful");
            }
        } catch (Exception e) {
            // Failures are logged at warn level and swallowed; apply returns null on every path.
            LOGGER.warn("Clear bpm of {}", e.getMessage());
        } finally {
            // Runs on every exit, including both early returns above.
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
            // A blank alias leaves the current data source in place, so the clear below runs on
            // it.
            if (StringUtil.isNotBlank(dsAlias)) {
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }

            BpmInstHis bpmInstHis = AppUtil.getBean(BpmInstHis.class);
            bpmInstHis.clear();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Clear bpm successful by tenant {}", code);
            }
        } catch (Exception ignore) {
            LOGGER.warn("Clear bpm by tenant {} of {}", code, ignore.getMessage());
        } finally {
            // Resets the data source to the alias TenantContext reports, read before the forced
            // tenant is dropped on the next line.
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            TenantContext.clearForceTenantObject();
        }
    }
}
