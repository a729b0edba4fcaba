package com.lc.ibps.bpmn.api.model.define;

/** A process definition as stored: its id. */
public interface IBpmDefine {

	String getDefId();
}
