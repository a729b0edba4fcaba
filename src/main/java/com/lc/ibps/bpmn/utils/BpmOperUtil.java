package com.lc.ibps.bpmn.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;

/** The operation log of process instances, written to the logger {@code com.lc.ibps.bpmn.oper}. */
public final class BpmOperUtil {

	private static final Logger OPER_LOG = LoggerFactory.getLogger("com.lc.ibps.bpmn.oper");

	private BpmOperUtil() {
	}

	/** Records an operation of a user on an instance; the task id may be blank. */
	public static void saveInstLog(BpmOperTypeEnum type, String userId, String taskId, String instId) {
		if (type == null) {
			return;
		}
		OPER_LOG.info("oper={} ({}) user={} inst={} task={}", type.getKey(), type.getValue(), userId, instId, taskId == null ? "" : taskId);
	}
}
