package com.lc.ibps.bpmn.utils;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

/** Settings of a command that tell the engine how to run it. */
public final class BpmCmdVariableUtil {

	private BpmCmdVariableUtil() {
	}

	/** Whether the engine saves the business data the command carries. */
	public static void setIsSaveBusinessData(ActionCmd cmd, boolean saveBusinessData) {
		if (cmd != null) {
			cmd.setSaveBusinessData(saveBusinessData);
		}
	}
}
