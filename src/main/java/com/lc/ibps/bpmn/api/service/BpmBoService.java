package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/** The business data of processes, read through the business object of the definition's form. */
public interface BpmBoService {

	DataObjectModel getDataByInst(IBpmProcInst instance);

	/** The empty business data a new start of the definition begins with. */
	DataObjectModel getDataByDefId(String defId);
}
