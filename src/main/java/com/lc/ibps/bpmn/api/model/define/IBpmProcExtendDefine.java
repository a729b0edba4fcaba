package com.lc.ibps.bpmn.api.model.define;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

/** The settings of a process definition beyond the BPMN model. */
public interface IBpmProcExtendDefine {

	/** The extended attributes, or null. */
	BpmDefineAttributes getExtendAttributes();

	IExtForm getGlobalForm();
}
