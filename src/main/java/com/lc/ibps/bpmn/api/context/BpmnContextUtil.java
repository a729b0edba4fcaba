package com.lc.ibps.bpmn.api.context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/** The engine's context of the current thread: the commands of the actions running, by instance. */
public final class BpmnContextUtil {

	private static final ThreadLocal<Map<String, ActionCmd>> ACTION_CMDS = new ThreadLocal<>();
	private static final Map<String, ActionCmd> LAST_TASK_CMDS = new ConcurrentHashMap<>();

	private BpmnContextUtil() {
	}

	/** The command registered for that instance on this thread, else that of its last task action, or null. */
	public static ActionCmd getActionCmd(String instId) {
		Map<String, ActionCmd> cmds = ACTION_CMDS.get();
		return cmds != null && cmds.containsKey(instId) ? cmds.get(instId) : LAST_TASK_CMDS.get(instId);
	}

	/** Keeps the command of the last task action on the instance for every thread; null drops it (the instance ended). */
	public static void setLastTaskCmd(String instId, ActionCmd cmd) {
		if (cmd == null) {
			LAST_TASK_CMDS.remove(instId);
		} else {
			LAST_TASK_CMDS.put(instId, cmd);
		}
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
