package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;

/**
 * Countersign tasks.
 */
public interface SignService {

	/**
	 * Adds users to the countersign of the task's node: each gets a task of the same batch and a message of those
	 * types. The result is 1 on success, otherwise it says why not.
	 */
	ResultMessage addSignTask(User curUser, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason);
}
