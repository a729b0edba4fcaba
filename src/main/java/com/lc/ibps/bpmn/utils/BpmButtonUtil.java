package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;

/** The buttons a node's form shows. */
public final class BpmButtonUtil {

	/** Aliases of the buttons that are no actions. */
	public static final String SAVE_DRAFT = "saveDraft";
	public static final String REMOVE_DRAFT = "removeDraft";
	public static final String FLOW_IMAGE = "flowImage";

	private BpmButtonUtil() {
	}

	/** The buttons of the node, in their order. */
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

	/** Adds the button that removes a draft to the start buttons (once). */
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
