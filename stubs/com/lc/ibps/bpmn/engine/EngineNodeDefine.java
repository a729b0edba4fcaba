// Stand-in for the BPM engine's node model: one node of a parsed process definition.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/**
 * A node read from the BPMN XML: its id, name and kind, the definition it belongs to, the nodes its flows lead
 * to and come from, and for a user task who handles it ({@code assignee}, or the {@code candidateUsers}).
 */
public class EngineNodeDefine implements IBpmNodeDefine {

	/** The expression in an assignee that stands for the user who started the instance. */
	public static final String STARTER_EXPRESSION = "${starter}";

	private final String nodeId;
	private final String name;
	private final NodeType type;
	private EngineProcDefine procDefine;
	private final List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
	private final List<IBpmNodeDefine> incomingNodes = new ArrayList<IBpmNodeDefine>();
	private String assignee;
	private List<String> candidateUsers = new ArrayList<String>();
	private String formKey;
	private String formType;

	public EngineNodeDefine(String nodeId, String name, NodeType type) {
		this.nodeId = nodeId;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	/** The name, or the id when the XML gives none. */
	@Override
	public String getName() {
		return name == null || name.isEmpty() ? nodeId : name;
	}

	@Override
	public NodeType getType() {
		return type;
	}

	@Override
	public IBpmProcDefine<?> getBpmProcDefine() {
		return procDefine;
	}

	void setProcDefine(EngineProcDefine procDefine) {
		this.procDefine = procDefine;
	}

	@Override
	public List<IBpmNodeDefine> getOutgoingNodeList() {
		return Collections.unmodifiableList(outgoingNodes);
	}

	@Override
	public List<IBpmNodeDefine> getIncomingNodeList() {
		return Collections.unmodifiableList(incomingNodes);
	}

	void addOutgoing(EngineNodeDefine node) {
		if (!outgoingNodes.contains(node)) {
			outgoingNodes.add(node);
		}
	}

	void addIncoming(EngineNodeDefine node) {
		if (!incomingNodes.contains(node)) {
			incomingNodes.add(node);
		}
	}

	/** The user who handles the node's tasks, {@link #STARTER_EXPRESSION} for the starter; null when not set. */
	public String getAssignee() {
		return assignee;
	}

	void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** The users any of whom may take the node's tasks (used when there is no assignee). */
	public List<String> getCandidateUsers() {
		return Collections.unmodifiableList(candidateUsers);
	}

	void setCandidateUsers(List<String> candidateUsers) {
		this.candidateUsers = candidateUsers == null ? new ArrayList<String>() : new ArrayList<String>(candidateUsers);
	}

	/** On the start event: the key of the process's global form; null elsewhere. */
	public String getFormKey() {
		return formKey;
	}

	void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	/** On the start event: the kind of that form as written ({@code inner} when not written). */
	public String getFormType() {
		return formType;
	}

	void setFormType(String formType) {
		this.formType = formType;
	}

	@Override
	public String toString() {
		return "EngineNodeDefine[" + nodeId + ", " + type + "]";
	}
}
