/*
 * Performs one user data handover on the calling thread, using the context captured at
 * construction. apply installs that context and, when tenancy is enabled, switches the data source
 * to the current tenant's alias. It then turns the request into a DefaultHandoverMessage and
 * passes it, with the handover scope, to BpmUserDataHandover. Failures are logged with their stack
 * trace and swallowed, and the context, tenant and data source holders are cleared afterwards.
 */
package com.lc.ibps.executions;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.domain.BpmUserDataHandover;
import com.lc.ibps.bpmn.model.statistics.handover.DefaultHandoverMessage;
import com.lc.ibps.bpmn.vo.BpmUserDataHandoverVo;

import java.io.Serializable;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataHandoverExecution implements Function<BpmUserDataHandoverVo, Void>, Serializable {
    private static final long serialVersionUID = 272027279409904765L;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDataHandoverExecution.class);

    /**
     * Installed into ContextUtil at the start of each apply call.
     */
    private ContextBaseModelVo contextVo;
    private BpmUserDataHandover bpmUserDataHandover;

    public UserDataHandoverExecution(ContextBaseModelVo contextVo, BpmUserDataHandover bpmUserDataHandover) {
        this.contextVo = contextVo;
        this.bpmUserDataHandover = bpmUserDataHandover;
    }

    @Override
    public Void apply(BpmUserDataHandoverVo vo) {
        // An empty request returns at once, without setting or clearing any context.
        if (BeanUtils.isEmpty(vo)) {
            return null;
        }
        try {
            ContextUtil.setContextVo(contextVo);
            if (TenantUtil.isTenantEnabled()) {
                // Resolves the alias from the current tenant id and the provider id; a blank alias
                // leaves both the data source and the tenant alias unchanged.
                String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());

                if (StringUtil.isNotBlank(dsAlias)) {
                    DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
                    // The alias is also stored in TenantContext, so later tenant lookups see the
                    // same data source that was just selected.
                    TenantContext.setTenantDsAlias(dsAlias);
                }
            }

            // 用户数据交接
            bpmUserDataHandover.userHandover(transfer(vo), vo.getHandoverScope());
        } catch (Exception e) {
            // The error is logged with its stack trace and not rethrown, so callers get null
            // either way.
            LOGGER.error("流程用户数据交接失败:{}", e.getMessage(), e);
        } finally {
            ContextUtil.cleanAll();
            TenantContext.clear();
            DbContextHolder.clearDataSource();
        }
        return null;
    }

    /**
     * Copies five fields from the request and stamps the tenant id that TenantContext holds at
     * call time; the handover scope is not copied but passed separately to userHandover.
     */
    private DefaultHandoverMessage<?> transfer(BpmUserDataHandoverVo vo) {
        DefaultHandoverMessage<?> handoverMessage = new DefaultHandoverMessage();
        handoverMessage.setHandoverId(vo.getHandoverId());
        handoverMessage.setHandoverType(vo.getHandoverType());
        handoverMessage.setRecipientId(vo.getRecipientId());
        handoverMessage.setRecipientType(vo.getRecipientType());
        handoverMessage.setMessageTypes(vo.getMessageTypes());
        handoverMessage.setTenantId(TenantContext.getCurrentTenantId());
        return handoverMessage;
    }
}
