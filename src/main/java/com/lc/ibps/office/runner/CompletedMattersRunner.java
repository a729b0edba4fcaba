/*
 * Callable form of the completed-matters load, with the provider and infobox fixed at
 * construction. call installs the infobox's context, asks the provider to fill the infobox, and
 * rethrows any failure as TenantException. Tenant and context holders are cleared before it
 * returns or throws.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class CompletedMattersRunner implements Callable<Void> {
    private final BpmInitiatedProvider provider;
    private final Infobox infobox;

    public CompletedMattersRunner(BpmInitiatedProvider provider, Infobox infobox) {
        this.provider = provider;
        this.infobox = infobox;
    }

    @Override
    public Void call() throws Exception {
        try {
            ContextUtil.setContextVo(infobox.getContextVo());
            provider.getCompletedMatters(infobox);
        } catch (Exception e) {
            throw new TenantException(e);
        } finally {
            // Clearing happens on both paths, so the thread does not keep this infobox's context
            // after call ends.
            TenantContext.clear();
            ContextUtil.cleanAll();
        }
        return null;
    }
}
