// Stand-in for the BPM engine's diagram service: draws a definition as SVG, coloured by an instance's node states.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/**
 * Lays the nodes out left to right by their distance from the start event (nodes the start does not reach come last),
 * one column per step, and draws events as circles, user tasks as rounded boxes, gateways as diamonds and the flows as
 * arrows. With an instance, each node it reached is filled with its state's colour (see
 * {@link BpmProcStatusServiceImpl}); the others stay white.
 */
@Service
public class DiagramServiceImpl implements DiagramService {

	private static final int COLUMN_WIDTH = 180;
	private static final int ROW_HEIGHT = 110;
	private static final int MARGIN = 40;
	private static final int TASK_WIDTH = 120;
	private static final int TASK_HEIGHT = 60;
	private static final int EVENT_RADIUS = 20;
	private static final int GATEWAY_HALF = 25;

	private BpmDefineReaderImpl bpmDefineReader;
	private BpmProcStatusServiceImpl bpmProcStatusService;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmProcStatusService(BpmProcStatusServiceImpl bpmProcStatusService) {
		this.bpmProcStatusService = bpmProcStatusService;
	}

	@Override
	public String getDiagramSvg(String defId, String instId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defId), defId);
		}
		Map<String, NodeStatus> states = StringUtil.isBlank(instId) ? new LinkedHashMap<String, NodeStatus>() : bpmProcStatusService.getNodeStatus(instId);
		Map<String, int[]> centres = layout(define);
		int width = MARGIN * 2;
		int height = MARGIN * 2;
		for (int[] c : centres.values()) {
			width = Math.max(width, c[0] + TASK_WIDTH / 2 + MARGIN);
			height = Math.max(height, c[1] + TASK_HEIGHT / 2 + MARGIN);
		}

		StringBuilder svg = new StringBuilder();
		svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"").append(height)
				.append("\" viewBox=\"0 0 ").append(width).append(' ').append(height).append("\" font-family=\"sans-serif\" font-size=\"12\">");
		svg.append("<defs><marker id=\"arrow\" markerWidth=\"10\" markerHeight=\"10\" refX=\"9\" refY=\"3\" orient=\"auto\">")
				.append("<path d=\"M0,0 L0,6 L9,3 z\" fill=\"#555\"/></marker></defs>");
		svg.append("<title>").append(escape(define.getName())).append("</title>");
		for (EngineProcDefine.Flow flow : define.getFlows()) {
			drawFlow(svg, define, centres, flow);
		}
		for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
			drawNode(svg, node, centres.get(node.getNodeId()), states.get(node.getNodeId()));
		}
		svg.append("</svg>");
		return svg.toString();
	}

	/** The centre of each node: column by distance from the start event, row by order within the column. */
	private Map<String, int[]> layout(EngineProcDefine define) {
		Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
		EngineNodeDefine start = define.getStartEvent();
		if (start != null) {
			Deque<IBpmNodeDefine> queue = new ArrayDeque<IBpmNodeDefine>();
			columns.put(start.getNodeId(), 0);
			queue.add(start);
			while (!queue.isEmpty()) {
				IBpmNodeDefine node = queue.poll();
				int column = columns.get(node.getNodeId());
				for (IBpmNodeDefine next : node.getOutgoingNodeList()) {
					if (!columns.containsKey(next.getNodeId())) {
						columns.put(next.getNodeId(), column + 1);
						queue.add(next);
					}
				}
			}
		}
		int last = columns.values().stream().mapToInt(Integer::intValue).max().orElse(-1);
		for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
			if (!columns.containsKey(node.getNodeId())) {
				columns.put(node.getNodeId(), last + 1);
			}
		}
		Map<Integer, Integer> rowsUsed = new LinkedHashMap<Integer, Integer>();
		Map<String, int[]> centres = new LinkedHashMap<String, int[]>();
		for (IBpmNodeDefine node : define.getBpmnNodeDefineList()) {
			int column = columns.get(node.getNodeId());
			int row = rowsUsed.merge(column, 1, Integer::sum) - 1;
			centres.put(node.getNodeId(), new int[] { MARGIN + TASK_WIDTH / 2 + column * COLUMN_WIDTH, MARGIN + TASK_HEIGHT / 2 + row * ROW_HEIGHT });
		}
		return centres;
	}

	private void drawFlow(StringBuilder svg, EngineProcDefine define, Map<String, int[]> centres, EngineProcDefine.Flow flow) {
		int[] from = centres.get(flow.getSourceRef());
		int[] to = centres.get(flow.getTargetRef());
		if (from == null || to == null) {
			return;
		}
		int fromEdge = halfWidth(define.getNode(flow.getSourceRef()));
		int toEdge = halfWidth(define.getNode(flow.getTargetRef()));
		svg.append("<g class=\"flow\" id=\"").append(escape(flow.getId())).append("\">");
		if (to[0] > from[0]) {
			svg.append("<line x1=\"").append(from[0] + fromEdge).append("\" y1=\"").append(from[1]).append("\" x2=\"").append(to[0] - toEdge)
					.append("\" y2=\"").append(to[1]).append("\" stroke=\"#555\" marker-end=\"url(#arrow)\"/>");
		} else {
			// A flow back (or within a column) curves below the nodes.
			int low = Math.max(from[1], to[1]) + TASK_HEIGHT;
			svg.append("<path d=\"M").append(from[0]).append(',').append(from[1] + TASK_HEIGHT / 2).append(" C").append(from[0]).append(',').append(low)
					.append(' ').append(to[0]).append(',').append(low).append(' ').append(to[0]).append(',').append(to[1] + TASK_HEIGHT / 2)
					.append("\" fill=\"none\" stroke=\"#555\" marker-end=\"url(#arrow)\"/>");
		}
		svg.append("</g>");
	}

	private void drawNode(StringBuilder svg, IBpmNodeDefine node, int[] c, NodeStatus state) {
		String fill = state == null ? "#ffffff" : FlowStatusColorUtil.getColor(state);
		String text = state == null ? "#222222" : "#ffffff";
		svg.append("<g class=\"node ").append(node.getType() == null ? "" : node.getType().getKey()).append("\" id=\"").append(escape(node.getNodeId()))
				.append("\"");
		if (state != null) {
			svg.append(" data-status=\"").append(state.getKey()).append("\"");
		}
		svg.append(">");
		if (NodeType.START.equals(node.getType()) || NodeType.END.equals(node.getType())) {
			svg.append("<circle cx=\"").append(c[0]).append("\" cy=\"").append(c[1]).append("\" r=\"").append(EVENT_RADIUS).append("\" fill=\"").append(fill)
					.append("\" stroke=\"#333\" stroke-width=\"").append(NodeType.END.equals(node.getType()) ? 4 : 2).append("\"/>");
			svg.append("<text x=\"").append(c[0]).append("\" y=\"").append(c[1] + EVENT_RADIUS + 16).append("\" text-anchor=\"middle\" fill=\"#222222\">")
					.append(escape(node.getName())).append("</text>");
		} else if (NodeType.USER_TASK.equals(node.getType())) {
			svg.append("<rect x=\"").append(c[0] - TASK_WIDTH / 2).append("\" y=\"").append(c[1] - TASK_HEIGHT / 2).append("\" width=\"").append(TASK_WIDTH)
					.append("\" height=\"").append(TASK_HEIGHT).append("\" rx=\"8\" fill=\"").append(fill).append("\" stroke=\"#333\" stroke-width=\"2\"/>");
			svg.append("<text x=\"").append(c[0]).append("\" y=\"").append(c[1] + 4).append("\" text-anchor=\"middle\" fill=\"").append(text).append("\">")
					.append(escape(node.getName())).append("</text>");
		} else {
			svg.append("<polygon points=\"").append(c[0]).append(',').append(c[1] - GATEWAY_HALF).append(' ').append(c[0] + GATEWAY_HALF).append(',').append(c[1])
					.append(' ').append(c[0]).append(',').append(c[1] + GATEWAY_HALF).append(' ').append(c[0] - GATEWAY_HALF).append(',').append(c[1])
					.append("\" fill=\"").append(fill).append("\" stroke=\"#333\" stroke-width=\"2\"/>");
			svg.append("<text x=\"").append(c[0]).append("\" y=\"").append(c[1] + GATEWAY_HALF + 16).append("\" text-anchor=\"middle\" fill=\"#222222\">")
					.append(escape(node.getName())).append("</text>");
		}
		svg.append("</g>");
	}

	private static int halfWidth(IBpmNodeDefine node) {
		if (node == null || NodeType.USER_TASK.equals(node.getType())) {
			return TASK_WIDTH / 2;
		}
		return NodeType.START.equals(node.getType()) || NodeType.END.equals(node.getType()) ? EVENT_RADIUS : GATEWAY_HALF;
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
