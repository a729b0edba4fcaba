package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

/** Looks up stored process definitions. */
public interface BpmDefineService {

	/** The deployed definition with that key (its main version), or null. */
	IBpmDefine getBpmDefinitionByDefKey(String defKey);
}
