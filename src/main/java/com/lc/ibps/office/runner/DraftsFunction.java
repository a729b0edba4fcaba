/*
 * Fills an Infobox with the current user's drafts through getMyDrafts. The infobox's context is
 * installed first, any failure is rethrown as TenantException, and the tenant and context holders
 * are cleared afterwards, both after success and after failure.
 */
package com.lc.ibps.office.runner;

import com.lc.ibps.base.db.tenant.exception.TenantException;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.provider.BpmInitiatedProvider;

import java.util.function.Function;

public class DraftsFunction implements Function<Infobox, Void> {
    private final BpmInitiatedProvider provider;

    public DraftsFunction(BpmInitiatedProvider provider) {
        this.provider = provider;
    }

    @Override
    public Void apply(Infobox infobox) {
        try {
            ContextUtil.setContextVo(infobox.getContextVo());
            provider.getMyDrafts(infobox);
        } catch (Exception e) {
            throw new TenantException(e);
        } finally {
            // Cleared on every exit so the drafts context does not carry over to later work.
            TenantContext.clear();
            ContextUtil.cleanAll();
        }
        return null;
    }
}
