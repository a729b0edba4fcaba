// Stand-in for the BPM engine's node-status service: the state of each node of an instance, for its diagram.
package com.lc.ibps.bpmn.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/**
 * The state of the nodes an instance reached, from its approval rows in order (the last row of a node wins): waiting
 * nodes are {@code pending} ({@code suspend} while the instance is suspended), the start event and handled nodes take
 * the action's state, and once the instance ended its end events take {@code end} (or {@code manualend}). Nodes not
 * reached are left out. Colours are the legend's ({@link FlowStatusColorUtil}).
 */
@Service
public class BpmProcStatusServiceImpl implements BpmProcStatusService {

	private BpmInstRepository bpmInstRepository;
	private BpmApprovalServiceImpl bpmApprovalService;
	private BpmDefineReaderImpl bpmDefineReader;

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmApprovalService(BpmApprovalServiceImpl bpmApprovalService) {
		this.bpmApprovalService = bpmApprovalService;
	}

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		Map<String, FlowImageStyle> styles = new LinkedHashMap<String, FlowImageStyle>();
		for (Map.Entry<String, NodeStatus> e : getNodeStatus(instId).entrySet()) {
			styles.put(e.getKey(), style(e.getValue()));
		}
		return styles;
	}

	/** The state of each node the instance reached, by node id (empty for an unknown instance). */
	public Map<String, NodeStatus> getNodeStatus(String instId) {
		Map<String, NodeStatus> states = new LinkedHashMap<String, NodeStatus>();
		BpmInstPo inst = StringUtil.isBlank(instId) ? null : bpmInstRepository.get(instId);
		boolean ended = false;
		if (inst == null && StringUtil.isNotBlank(instId)) {
			inst = bpmInstRepository.getHistoryById(instId);
			ended = inst != null;
		}
		if (inst == null) {
			return states;
		}
		boolean suspended = ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus());
		for (BpmApprovalPo row : bpmApprovalService.findByInstId(instId)) {
			NodeStatus state = stateOf(row.getStatus(), suspended);
			if (state != null && StringUtil.isNotBlank(row.getNodeId())) {
				states.put(row.getNodeId(), state);
			}
		}
		EngineProcDefine define = ended ? bpmDefineReader.getProcDefine(inst.getProcDefId()) : null;
		if (define != null) {
			NodeStatus endState = ProcInstStatus.STATUS_END.getKey().equals(inst.getStatus()) ? NodeStatus.END : NodeStatus.MANUAL_END;
			for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
				if (NodeType.END.equals(node.getType())) {
					states.put(node.getNodeId(), endState);
				}
			}
		}
		return states;
	}

	/** The node state an approval row shows; null for a row that does not change it (a circulation). */
	private static NodeStatus stateOf(String status, boolean suspended) {
		if (BpmApprovalPo.STATUS_PENDING.equals(status)) {
			return suspended ? NodeStatus.SUSPEND : NodeStatus.PENDING;
		}
		if (ActionType.START.getKey().equals(status)) {
			return NodeStatus.AGREE;
		}
		return NodeStatus.fromKey(status);
	}

	/** The diagram style of a node state: its legend colour as border, and as fill. */
	static FlowImageStyle style(NodeStatus state) {
		String color = FlowStatusColorUtil.getColor(state);
		return new FlowImageStyle(state.getKey(), state.getValue(), color, color);
	}
}
