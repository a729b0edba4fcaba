package com.lc.ibps.bpmn.api.model.define;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

/**
 * The settings of a process definition beyond the BPMN model: its extended attributes and its global form.
 */
public interface IBpmProcExtendDefine {

	/** The extended attributes, or null when the definition has none. */
	BpmDefineAttributes getExtendAttributes();

	/** The form of the whole process, or null. */
	IExtForm getGlobalForm();
}
