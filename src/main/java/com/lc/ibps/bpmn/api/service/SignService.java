package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;

/** Countersign tasks. */
public interface SignService {

	/** Adds users to the countersign of the task's node; the result is 1 on success. */
	ResultMessage addSignTask(User curUser, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason);
}
