/*
 * Fills an Infobox with processes the user can start, through the provider's getNewProcess. The
 * infobox's context is installed before the call. Exceptions are rethrown inside a
 * TenantException, and the tenant and context holders are cleared afterwards on every path.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class NewProccessFunction implements Function<Infobox, Void> {
    private final BpmInitiatedProvider provider;

    public NewProccessFunction(BpmInitiatedProvider provider) {
        this.provider = provider;
    }

    @Override
    public Void apply(Infobox infobox) {
        try {
            ContextUtil.setContextVo(infobox.getContextVo());
            provider.getNewProcess(infobox);
        } catch (Exception e) {
            throw new TenantException(e);
        } finally {
            // The clear also runs when getNewProcess throws, so no context outlives the call.
            TenantContext.clear();
            ContextUtil.cleanAll();
        }
        return null;
    }
}
