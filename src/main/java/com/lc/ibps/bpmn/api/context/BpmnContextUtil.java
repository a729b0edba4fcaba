package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/** The engine's context of the current thread: the commands of the actions running, by instance. */
public final class BpmnContextUtil {

	private static final ThreadLocal<Map<String, ActionCmd>> ACTION_CMDS = new ThreadLocal<>();

	private BpmnContextUtil() {
	}

	/** The command registered for that instance on this thread, or null. */
	public static ActionCmd getActionCmd(String instId) {
		Map<String, ActionCmd> cmds = ACTION_CMDS.get();
		return cmds == null ? null : cmds.get(instId);
	}

	/** Registers the command of the action running on that instance. */
	public static void setActionCmd(String instId, ActionCmd cmd) {
		Map<String, ActionCmd> cmds = ACTION_CMDS.get();
		if (cmds == null) {
			cmds = new HashMap<>();
			ACTION_CMDS.set(cmds);
		}
		cmds.put(instId, cmd);
	}

	/** Drops the command registered for that instance. */
	public static void removeActionCmd(String instId) {
		Map<String, ActionCmd> cmds = ACTION_CMDS.get();
		if (cmds != null) {
			cmds.remove(instId);
			if (cmds.isEmpty()) {
				ACTION_CMDS.remove();
			}
		}
	}

	public static void cleanAll() {
		ACTION_CMDS.remove();
	}
}
