// Stand-in for the BPM engine's approval, node-status and diagram services: the history of instances and what it shows.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/** The approval rows of instances (kept after the end), the node states they show, and the diagram coloured by them. */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService, BpmProcStatusService, DiagramService {

	private static final int MARGIN = 40;
	private static final int WIDTH = 120;
	private static final int HEIGHT = 60;
	private static final int COLUMN = 180;
	private static final int ROW = 110;

	private BpmApprovalRepository bpmApprovalRepository;
	private BpmIdentityServiceImpl bpmIdentityService;
	private BpmDefineReaderImpl bpmDefineReader;
	private BpmInstRepository bpmInstRepository;

	@Autowired
	public void setBpmApprovalRepository(BpmApprovalRepository bpmApprovalRepository) {
		this.bpmApprovalRepository = bpmApprovalRepository;
	}

	@Autowired
	public void setBpmIdentityService(BpmIdentityServiceImpl bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	/** The rows of an instance in creation order. */
	public List<BpmApprovalPo> findByInstId(String instId) {
		return sorted(bpmApprovalRepository.findByInstId(instId));
	}

	/** Every row but those of first nodes the start skipped; every user sees the whole history. */
	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>(findByInstId(instId));
		list.removeIf(row -> NodeStatus.SKIP.getKey().equals(row.getStatus()));
		return list;
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		return new ArrayList<IBpmTaskApproval>(sorted(bpmApprovalRepository.findByBatch(batch)));
	}

	/** The rows of the sub-instances, one list each (the calling node is not kept). */
	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstanceId, String nodeId) {
		Map<String, List<IBpmTaskApproval>> byInst = new LinkedHashMap<String, List<IBpmTaskApproval>>();
		for (BpmApprovalPo row : sorted(bpmApprovalRepository.findBySupInstId(procInstanceId))) {
			byInst.computeIfAbsent(row.getProcInstId(), k -> new ArrayList<IBpmTaskApproval>()).add(row);
		}
		return new ArrayList<List<IBpmTaskApproval>>(byInst.values());
	}

	/** Fills in the auditor names (with includeCandidates, of the users a pending row waits for). */
	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean includeCandidates) {
		for (IBpmTaskApproval approval : approvals) {
			if (StringUtil.isNotBlank(approval.getAuditor()) && StringUtil.isBlank(approval.getAuditorName())) {
				approval.setAuditorName(bpmIdentityService.name(approval.getAuditor()));
			} else if (includeCandidates && BpmApprovalPo.STATUS_PENDING.equals(approval.getStatus()) && approval instanceof BpmApprovalPo) {
				approval.setAuditorName(bpmIdentityService.names(EngineRuntime.split(((BpmApprovalPo) approval).getQualifiedExecutor())));
			}
		}
		return approvals;
	}

	/** The rows by creation time, then id (time-ordered, finer than the stored time). */
	private static List<BpmApprovalPo> sorted(List<BpmApprovalPo> rows) {
		List<BpmApprovalPo> list = new ArrayList<BpmApprovalPo>(rows);
		list.sort(Comparator.comparing(BpmApprovalPo::getCreateTime).thenComparing(BpmApprovalPo::getId));
		return list;
	}

	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		Map<String, FlowImageStyle> styles = new LinkedHashMap<String, FlowImageStyle>();
		for (Map.Entry<String, NodeStatus> e : getNodeStatus(instId).entrySet()) {
			String color = FlowStatusColorUtil.getColor(e.getValue());
			styles.put(e.getKey(), new FlowImageStyle(e.getValue().getKey(), e.getValue().getValue(), color, color));
		}
		return styles;
	}

	/** The state of each node the instance reached, by node id (a node's last row wins). */
	private Map<String, NodeStatus> getNodeStatus(String instId) {
		Map<String, NodeStatus> states = new LinkedHashMap<String, NodeStatus>();
		BpmInstPo inst = bpmInstRepository.get(instId);
		BpmInstPo ended = inst != null ? null : bpmInstRepository.getHistoryById(instId);
		if (inst == null && ended == null) {
			return states;
		}
		boolean suspended = inst != null && ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus());
		for (BpmApprovalPo row : findByInstId(instId)) {
			NodeStatus state = NodeStatus.fromKey(row.getStatus());
			if (BpmApprovalPo.STATUS_PENDING.equals(row.getStatus())) {
				state = suspended ? NodeStatus.SUSPEND : NodeStatus.PENDING;
			} else if (ActionType.START.getKey().equals(row.getStatus())) {
				state = NodeStatus.AGREE;
			}
			if (state != null) {
				states.put(row.getNodeId(), state);
			}
		}
		if (ended != null) {
			NodeStatus endState = ProcInstStatus.STATUS_END.getKey().equals(ended.getStatus()) ? NodeStatus.END : NodeStatus.MANUAL_END;
			for (IBpmNodeDefine node : bpmDefineReader.getProcDefine(ended.getProcDefId()).getBpmnNodeDefineList()) {
				if (NodeType.END.equals(node.getType())) {
					states.put(node.getNodeId(), endState);
				}
			}
		}
		return states;
	}

	@Override
	public String getDiagramSvg(String defId, String instId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		Map<String, NodeStatus> states = getNodeStatus(instId);
		Map<String, int[]> corners = layout(define);
		StringBuilder flows = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		int width = 0;
		int height = 0;
		for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
			int[] at = corners.get(node.getNodeId());
			width = Math.max(width, at[0] + WIDTH + MARGIN);
			height = Math.max(height, at[1] + HEIGHT + MARGIN);
			for (IBpmNodeDefine next : node.getOutgoingNodeList()) {
				int[] to = corners.get(next.getNodeId());
				flows.append(String.format("<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#555\" marker-end=\"url(#arrow)\"/>", at[0] + WIDTH,
						at[1] + HEIGHT / 2, to[0], to[1] + HEIGHT / 2));
			}
			NodeStatus state = states.get(node.getNodeId());
			String fill = state == null ? "#ffffff" : FlowStatusColorUtil.getColor(state);
			int rx = NodeType.USER_TASK.equals(node.getType()) ? 8 : HEIGHT / 2;
			nodes.append(String.format("<g id=\"%s\"><rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" rx=\"%d\" fill=\"%s\" stroke=\"#333\"/>",
					escape(node.getNodeId()), at[0], at[1], WIDTH, HEIGHT, rx, fill));
			nodes.append(String.format("<text x=\"%d\" y=\"%d\" text-anchor=\"middle\">%s</text></g>", at[0] + WIDTH / 2, at[1] + HEIGHT / 2 + 4,
					escape(node.getName())));
		}
		return String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" font-size=\"12\">", width, height)
				+ "<defs><marker id=\"arrow\" markerWidth=\"10\" markerHeight=\"10\" refX=\"9\" refY=\"3\" orient=\"auto\"><path d=\"M0,0 L0,6 L9,3 z\"/></marker></defs>"
				+ flows + nodes + "</svg>";
	}

	/** The top-left corner of each node: column by distance from the start event, row by order. */
	private static Map<String, int[]> layout(EngineProcDefine define) {
		Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
		Deque<IBpmNodeDefine> queue = new ArrayDeque<IBpmNodeDefine>();
		queue.add(define.getStartEvent());
		columns.put(define.getStartEvent().getNodeId(), 0);
		while (!queue.isEmpty()) {
			IBpmNodeDefine node = queue.poll();
			for (IBpmNodeDefine next : node.getOutgoingNodeList()) {
				if (columns.putIfAbsent(next.getNodeId(), columns.get(node.getNodeId()) + 1) == null) {
					queue.add(next);
				}
			}
		}
		int unreached = Collections.max(columns.values()) + 1;
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		Map<String, int[]> corners = new HashMap<String, int[]>();
		for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
			int column = columns.getOrDefault(node.getNodeId(), unreached);
			int row = rows.merge(column, 1, Integer::sum) - 1;
			corners.put(node.getNodeId(), new int[] { MARGIN + column * COLUMN, MARGIN + row * ROW });
		}
		return corners;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
