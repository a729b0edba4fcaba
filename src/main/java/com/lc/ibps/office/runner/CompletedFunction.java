/*
 * Fills an Infobox with the current user's completed items by calling getMyCompleted on the
 * provider. The infobox's own context is installed before the call. Any exception is rethrown
 * wrapped in TenantException, and the tenant and context holders are cleared afterwards either
 * way.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class CompletedFunction implements Function<Infobox, Void> {
    private final BpmInitiatedProvider provider;

    public CompletedFunction(BpmInitiatedProvider provider) {
        this.provider = provider;
    }

    @Override
    public Void apply(Infobox infobox) {
        try {
            ContextUtil.setContextVo(infobox.getContextVo());
            provider.getMyCompleted(infobox);
        } catch (Exception e) {
            throw new TenantException(e);
        } finally {
            // Cleanup runs after success and after failure, so no tenant or context from this call
            // stays set.
            TenantContext.clear();
            ContextUtil.cleanAll();
        }
        return null;
    }
}
