// Stand-in for the BPM engine's parsed process definition model, with its extended settings.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/** A process definition read from its row and BPMN XML: its nodes in XML order and its extended settings. */
public class EngineProcDefine implements IBpmProcDefine<IBpmProcExtendDefine>, IBpmProcExtendDefine, IBpmDefine {

	private final String procDefineId;
	private final String procDefineKey;
	private final String name;
	private final String bpmnDefId;
	private final Map<String, EngineNodeDefine> nodes = new LinkedHashMap<String, EngineNodeDefine>();
	private final BpmDefineAttributes extendAttributes = new BpmDefineAttributes();
	private EngineFormModel globalForm;

	public EngineProcDefine(String procDefineId, String procDefineKey, String name, String bpmnDefId) {
		this.procDefineId = procDefineId;
		this.procDefineKey = procDefineKey;
		this.name = name;
		this.bpmnDefId = bpmnDefId;
	}

	@Override
	public String getProcDefineId() {
		return procDefineId;
	}

	@Override
	public String getDefId() {
		return procDefineId;
	}

	@Override
	public String getProcDefineKey() {
		return procDefineKey;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getBpmnDefId() {
		return bpmnDefId;
	}

	@Override
	public List<IBpmNodeDefine> getBpmnNodeDefineList() {
		return new ArrayList<IBpmNodeDefine>(nodes.values());
	}

	@Override
	public IBpmProcExtendDefine getBpmProcExtendDefine() {
		return this;
	}

	@Override
	public BpmDefineAttributes getExtendAttributes() {
		return extendAttributes;
	}

	@Override
	public EngineFormModel getGlobalForm() {
		return globalForm;
	}

	void setGlobalForm(EngineFormModel globalForm) {
		this.globalForm = globalForm;
	}

	/** The key of the global form when it is an inner form (bound to a business object), else null. */
	public String getInnerFormKey() {
		return globalForm != null && FormCategory.INNER.equals(globalForm.getType()) ? globalForm.getKey() : null;
	}

	EngineNodeDefine addNode(String nodeId, String nodeName, NodeType type) {
		EngineNodeDefine node = new EngineNodeDefine(this, nodeId, nodeName, type);
		nodes.put(nodeId, node);
		return node;
	}

	public EngineNodeDefine getNode(String nodeId) {
		return nodes.get(nodeId);
	}

	public EngineNodeDefine getStartEvent() {
		for (EngineNodeDefine node : nodes.values()) {
			if (NodeType.START.equals(node.getType())) {
				return node;
			}
		}
		return null;
	}
}
