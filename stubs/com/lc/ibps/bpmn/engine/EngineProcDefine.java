// Stand-in for the BPM engine's parsed process definition model.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/**
 * A process definition read from its row and BPMN XML: id, key and name, the nodes in the order of the XML, the
 * sequence flows between them, and the extended settings. Immutable once parsed, so it is cached per id.
 */
public class EngineProcDefine implements IBpmProcDefine<IBpmProcExtendDefine> {

	private final String procDefineId;
	private final String procDefineKey;
	private final String name;
	private final String bpmnDefId;
	private final Map<String, EngineNodeDefine> nodes = new LinkedHashMap<String, EngineNodeDefine>();
	private final List<Flow> flows = new ArrayList<Flow>();
	private IBpmProcExtendDefine extendDefine;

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
	public String getProcDefineKey() {
		return procDefineKey;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The id of the definition inside the engine (the row's, or key:version). */
	public String getBpmnDefId() {
		return bpmnDefId;
	}

	@Override
	public List<IBpmNodeDefine> getBpmnNodeDefineList() {
		return Collections.unmodifiableList(new ArrayList<IBpmNodeDefine>(nodes.values()));
	}

	@Override
	public IBpmProcExtendDefine getBpmProcExtendDefine() {
		return extendDefine;
	}

	void setBpmProcExtendDefine(IBpmProcExtendDefine extendDefine) {
		this.extendDefine = extendDefine;
	}

	void addNode(EngineNodeDefine node) {
		node.setProcDefine(this);
		nodes.put(node.getNodeId(), node);
	}

	/** Links two nodes by a flow; false when either end is not a node of the definition. */
	boolean addFlow(String id, String sourceRef, String targetRef) {
		EngineNodeDefine source = nodes.get(sourceRef);
		EngineNodeDefine target = nodes.get(targetRef);
		if (source == null || target == null) {
			return false;
		}
		source.addOutgoing(target);
		target.addIncoming(source);
		flows.add(new Flow(id, sourceRef, targetRef));
		return true;
	}

	/** The node with that id, or null. */
	public EngineNodeDefine getNode(String nodeId) {
		return nodeId == null ? null : nodes.get(nodeId);
	}

	/** The (first) start event, or null. */
	public EngineNodeDefine getStartEvent() {
		for (EngineNodeDefine node : nodes.values()) {
			if (NodeType.START.equals(node.getType())) {
				return node;
			}
		}
		return null;
	}

	/** The sequence flows, in the order of the XML. */
	public List<Flow> getFlows() {
		return Collections.unmodifiableList(flows);
	}

	/** A sequence flow between two nodes. */
	public static class Flow {
		private final String id;
		private final String sourceRef;
		private final String targetRef;

		Flow(String id, String sourceRef, String targetRef) {
			this.id = id;
			this.sourceRef = sourceRef;
			this.targetRef = targetRef;
		}

		public String getId() {
			return id;
		}

		public String getSourceRef() {
			return sourceRef;
		}

		public String getTargetRef() {
			return targetRef;
		}
	}
}
