package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/**
 * The buttons a node's form shows: the start buttons of a start event, the approval buttons of a user task.
 */
public final class BpmButtonUtil {

	/** Alias of the button that saves the start form as a draft. */
	public static final String SAVE_DRAFT = "saveDraft";
	/** Alias of the button that removes a draft. */
	public static final String REMOVE_DRAFT = "removeDraft";
	/** Alias of the button that shows the diagram. */
	public static final String FLOW_IMAGE = "flowImage";

	private BpmButtonUtil() {
	}

	/** The buttons of the node, in their order; none for a missing node or a node without a form. */
	public static List<Button> getButtons(IBpmNodeDefine node) {
		List<Button> buttons = new ArrayList<Button>();
		if (node == null) {
			return buttons;
		}
		if (NodeType.START.equals(node.getType())) {
			buttons.add(new Button(ActionType.START.getValue(), ActionType.START.getKey(), 1));
			buttons.add(new Button("Save draft", SAVE_DRAFT, 2));
			buttons.add(new Button("Diagram", FLOW_IMAGE, 3));
		} else if (NodeType.USER_TASK.equals(node.getType())) {
			ActionType[] actions = { ActionType.AGREE, ActionType.OPPOSE, ActionType.REJECT, ActionType.SAVE };
			for (int i = 0; i < actions.length; i++) {
				buttons.add(new Button(actions[i].getValue(), actions[i].getKey(), i + 1));
			}
			buttons.add(new Button("Diagram", FLOW_IMAGE, actions.length + 1));
		}
		return buttons;
	}

	/**
	 * Fits the start buttons to a draft opened again: the draft exists, so it can also be removed; the button for
	 * that is added after the others (once).
	 */
	public static void handDarfButton(List<Button> buttons) {
		if (buttons == null || buttons.isEmpty()) {
			return;
		}
		int sn = 0;
		for (Button button : buttons) {
			if (REMOVE_DRAFT.equals(button.getAlias())) {
				return;
			}
			sn = Math.max(sn, button.getSn());
		}
		buttons.add(new Button("Remove draft", REMOVE_DRAFT, sn + 1));
	}
}
