/*
 * Pairs a dashboard function with the Infobox it fills, so that a worker can run the pair through
 * apply. verify uses hutool's Assert, which throws IllegalArgumentException built from the
 * StateEnum text and its code when either part is null. contextVo is carried with the pair but
 * apply never reads it.
 */
package com.lc.ibps.office.jd.entity;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.common.desktop.entity.Infobox;

import java.util.function.Function;

public class DashboardEntity {
    private Function<Infobox, Void> func;
    private Infobox infobox;

    private ContextBaseModelVo contextVo;

    public void verify() {
        Assert.notNull(func, StateEnum.ERROR_FUNCTION_REQUIRED.getText(), new Object[]{StateEnum.ERROR_FUNCTION_REQUIRED.getCode()});
        Assert.notNull(infobox, StateEnum.ERROR_INFOBOX_REQUIRED.getText(), new Object[]{StateEnum.ERROR_INFOBOX_REQUIRED.getCode()});
    }

    /**
     * verify runs first, so a missing function or infobox fails before anything is called; the
     * function's result is discarded.
     */
    public void apply() {
        verify();

        func.apply(infobox);
    }

    public DashboardEntity(Function<Infobox, Void> func, Infobox infobox) {
        this.func = func;
        this.infobox = infobox;
    }

    public Function<Infobox, Void> getFunc() {
        return func;
    }

    public void setFunc(Function<Infobox, Void> func) {
        this.func = func;
    }

    public Infobox getInfobox() {
        return infobox;
    }

    public void setInfobox(Infobox infobox) {
        this.infobox = infobox;
    }

    public ContextBaseModelVo getContextVo() {
        return contextVo;
    }

    public void setContextVo(ContextBaseModelVo contextVo) {
        this.contextVo = contextVo;
    }
}
