// Stand-in for the BPM engine's extended settings model of a process definition.
package com.lc.ibps.bpmn.engine;

import java.io.Serializable;

import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;

/** The settings of a definition beyond its flow: the extended attributes and the global form. */
public class EngineProcExtendDefine implements IBpmProcExtendDefine, Serializable {

	private static final long serialVersionUID = 1L;

	private final BpmDefineAttributes extendAttributes;
	private final IExtForm globalForm;

	public EngineProcExtendDefine(BpmDefineAttributes extendAttributes, IExtForm globalForm) {
		this.extendAttributes = extendAttributes;
		this.globalForm = globalForm;
	}

	@Override
	public BpmDefineAttributes getExtendAttributes() {
		return extendAttributes;
	}

	@Override
	public IExtForm getGlobalForm() {
		return globalForm;
	}
}
