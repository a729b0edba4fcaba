/*
 * Callable variant of the delegated-matters load, with the provider and infobox bound in the
 * constructor. call sets the infobox's context, fills the infobox, and converts any exception into
 * TenantException. The tenant and context holders are cleared in every case before control
 * returns.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.concurrent.Callable;

public class DelegateMattersRunner implements Callable<Void> {
    private final BpmInitiatedProvider provider;
    private final Infobox infobox;

    public DelegateMattersRunner(BpmInitiatedProvider provider, Infobox infobox) {
        this.provider = provider;
        this.infobox = infobox;
    }

    @Override
    public Void call() throws Exception {
        try {
            ContextUtil.setContextVo(infobox.getContextVo());
            provider.getDelegateMatters(infobox);
        } catch (Exception e) {
            throw new TenantException(e);
        } finally {
            // Runs before the wrapped exception leaves call, so callers that catch it see a
            // cleared context.
            TenantContext.clear();
            ContextUtil.cleanAll();
        }
        return null;
    }
}
