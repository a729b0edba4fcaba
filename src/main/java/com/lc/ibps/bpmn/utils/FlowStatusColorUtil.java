package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/** The colours of the node states in the diagrams, and their legend. */
public final class FlowStatusColorUtil {

	private static final Map<NodeStatus, String> COLORS = new EnumMap<NodeStatus, String>(NodeStatus.class);

	static {
		COLORS.put(NodeStatus.INIT, "#bdbdbd");
		COLORS.put(NodeStatus.PENDING, "#ff9800");
		COLORS.put(NodeStatus.SAVE, "#03a9f4");
		COLORS.put(NodeStatus.AGREE, "#4caf50");
		COLORS.put(NodeStatus.OPPOSE, "#e91e63");
		COLORS.put(NodeStatus.ABANDON, "#9e9e9e");
		COLORS.put(NodeStatus.REJECT, "#f44336");
		COLORS.put(NodeStatus.REJECT_TO_START, "#d32f2f");
		COLORS.put(NodeStatus.REJECT_TO_PREVIOUS, "#ef5350");
		COLORS.put(NodeStatus.REVOKE, "#795548");
		COLORS.put(NodeStatus.DELEGATE, "#9c27b0");
		COLORS.put(NodeStatus.SUSPEND, "#607d8b");
		COLORS.put(NodeStatus.SKIP, "#8bc34a");
		COLORS.put(NodeStatus.END, "#212121");
		COLORS.put(NodeStatus.MANUAL_END, "#424242");
	}

	private FlowStatusColorUtil() {
	}

	/** The legend: every node state with its name and colour. */
	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		for (NodeStatus status : NodeStatus.values()) {
			list.add(new BpmProcessStatusColor(status.getKey(), status.getValue(), getColor(status)));
		}
		return list;
	}

	/** The colour of a node state (that of a node not reached for null). */
	public static String getColor(NodeStatus status) {
		String color = status == null ? null : COLORS.get(status);
		return color == null ? COLORS.get(NodeStatus.INIT) : color;
	}
}
