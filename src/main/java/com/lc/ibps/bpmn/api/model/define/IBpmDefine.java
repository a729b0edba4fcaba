package com.lc.ibps.bpmn.api.model.define;

/** A process definition as stored: its id, key and name. */
public interface IBpmDefine {

	String getDefId();

	String getDefKey();

	String getName();
}
