/*
 * Declares the HTTP contract for suspending and recovering tasks under /bpm/task. Each action has
 * a single and a batch form, each with an Async twin, eight endpoints in all; every one takes the
 * action's value object plus an ignorePermission flag and answers with an empty APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.vo.BpmActionRecoverBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionRecoverVo;
import com.lc.ibps.bpmn.vo.BpmActionSuspendBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionSuspendVo;
import com.lc.ibps.cloud.entity.APIResult;

/** The suspend and recover actions on tasks over HTTP; the parameter bindings are the provider's. */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskCmd2Service {

	/**
	 * The flag is a Boolean, so it may also arrive as null.
	 */
	@PostMapping("/suspend")
	APIResult<Void> suspend(BpmActionSuspendVo suspendVo, Boolean ignorePermission);

	@PostMapping("/suspendAsync")
	APIResult<Void> suspendAsync(BpmActionSuspendVo suspendVo, Boolean ignorePermission);

	@PostMapping("/suspendBatch")
	APIResult<Void> suspendBatch(BpmActionSuspendBatchVo suspendBatchVo, Boolean ignorePermission);

	@PostMapping("/suspendBatchAsync")
	APIResult<Void> suspendBatchAsync(BpmActionSuspendBatchVo suspendBatchVo, Boolean ignorePermission);

	/**
	 * Recover mirrors suspend, with its own single and batch value objects.
	 */
	@PostMapping("/recover")
	APIResult<Void> recover(BpmActionRecoverVo recoverVo, Boolean ignorePermission);

	@PostMapping("/recoverAsync")
	APIResult<Void> recoverAsync(BpmActionRecoverVo recoverVo, Boolean ignorePermission);

	@PostMapping("/recoverBatch")
	APIResult<Void> recoverBatch(BpmActionRecoverBatchVo recoverBatchVo, Boolean ignorePermission);

	@PostMapping("/recoverBatchAsync")
	APIResult<Void> recoverBatchAsync(BpmActionRecoverBatchVo recoverBatchVo, Boolean ignorePermission);
}
