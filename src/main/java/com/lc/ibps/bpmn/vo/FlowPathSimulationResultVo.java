package com.lc.ibps.bpmn.vo;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import java.io.Serializable;
import java.util.List;

/** One node of a simulated path: the node and the users its tasks would go to. */
public class FlowPathSimulationResultVo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	private String nodeName;
	private String nodeType;
	private List<BpmIdentity> executors;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/** The kind of node (a {@code NodeType} key). */
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	/** The users the node's tasks would go to. */
	public List<BpmIdentity> getExecutors() {
		return executors;
	}

	public void setExecutors(List<BpmIdentity> executors) {
		this.executors = executors;
	}
}
