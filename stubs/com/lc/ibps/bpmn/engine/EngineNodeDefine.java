// Stand-in for the BPM engine's node model: one node of a parsed process definition.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/** A node read from the BPMN XML: id, name, kind, the nodes its flows join, and for a user task who handles it. */
public class EngineNodeDefine implements IBpmNodeDefine {

	/** The expression in an assignee that stands for the user who started the instance. */
	public static final String STARTER_EXPRESSION = "${starter}";

	private final EngineProcDefine procDefine;
	private final String nodeId;
	private final String name;
	private final NodeType type;
	private final List<IBpmNodeDefine> outgoingNodes = new ArrayList<IBpmNodeDefine>();
	private final List<IBpmNodeDefine> incomingNodes = new ArrayList<IBpmNodeDefine>();
	private String assignee;
	private List<String> candidateUsers = new ArrayList<String>();

	public EngineNodeDefine(EngineProcDefine procDefine, String nodeId, String name, NodeType type) {
		this.procDefine = procDefine;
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
		return StringUtil.isBlank(name) ? nodeId : name;
	}

	@Override
	public NodeType getType() {
		return type;
	}

	@Override
	public IBpmProcDefine<?> getBpmProcDefine() {
		return procDefine;
	}

	@Override
	public List<IBpmNodeDefine> getOutgoingNodeList() {
		return outgoingNodes;
	}

	@Override
	public List<IBpmNodeDefine> getIncomingNodeList() {
		return incomingNodes;
	}

	void link(EngineNodeDefine target) {
		outgoingNodes.add(target);
		target.incomingNodes.add(this);
	}

	public String getAssignee() {
		return assignee;
	}

	public List<String> getCandidateUsers() {
		return candidateUsers;
	}

	void setUsers(String assignee, List<String> candidateUsers) {
		this.assignee = assignee;
		this.candidateUsers = candidateUsers;
	}

	/** The users the node names: its assignee (or the starter), else its candidates. */
	public List<String> userIds(String starterId) {
		List<String> ids = new ArrayList<String>();
		if (StringUtil.isBlank(assignee)) {
			ids.addAll(candidateUsers);
		} else if (!STARTER_EXPRESSION.equals(assignee)) {
			ids.add(assignee);
		} else if (StringUtil.isNotBlank(starterId)) {
			ids.add(starterId);
		}
		return ids;
	}
}
