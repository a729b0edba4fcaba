/*
 * Declares the HTTP contract for acting on process tasks under /bpm/task. It covers add-sign,
 * ending a process, assignment, locking, suspend and recover, and the approval actions such as
 * agree, oppose, reject, delegate and circulate. Every method answers with an APIResult<Void>, so
 * a caller learns only whether the call succeeded. Most actions come in pairs: a path, and the
 * same path with an Async suffix taking the same request object. The batch variants handle several
 * tasks in one call.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionCirculateVo;
import com.lc.ibps.bpmn.vo.BpmActionDelegateVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;

/** Actions on tasks over HTTP; the parameter bindings are the provider's. */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskCmdService {

	@PostMapping("/doAddSignTask")
	APIResult<Void> doAddSignTask(DoAddSignTaskVo doAddSignTaskVo);

	/**
	 * Ending a process each way has two routes. The GET takes the task id, message type and end
	 * reason as separate values, and the POST under /apply takes them packed in an EndProcessVo.
	 */
	@GetMapping("/doEndProcessForeach")
	APIResult<Void> doEndProcessForeach(String taskId, String messageType, String endReason);

	@PostMapping("/doEndProcessForeach/apply")
	APIResult<Void> doEndProcessForeach(EndProcessVo endProcessVo);

	/**
	 * doEndProcess has three overloads on three paths. The GET, the /apply POST and the /action
	 * POST all differ in their parameter lists, so Java can tell them apart.
	 */
	@GetMapping("/doEndProcess")
	APIResult<Void> doEndProcess(String taskId, String messageType, String endReason);

	@PostMapping("/doEndProcess/apply")
	APIResult<Void> doEndProcess(EndProcessVo endProcessVo);

	/**
	 * Only this variant of ending a process carries the ignorePermission flag, next to a
	 * BpmActionDoEndVo.
	 */
	@PostMapping("/action/doEndProcess")
	APIResult<Void> doEndProcess(BpmActionDoEndVo doEndVo, Boolean ignorePermission);

	@PostMapping("/doEndProcessBatch")
	APIResult<Void> doEndProcessBatch(BpmActionDoEndBatchVo doEndBatchVo);

	/**
	 * This Async variant takes the same BpmActionDoEndVo but no ignorePermission flag. The agree,
	 * save, oppose, reject, reject-to-starter, reject-to-previous, delegate and circulate Async
	 * variants drop the flag the same way. The suspend and recover Async variants keep it.
	 */
	@PostMapping("/doEndProcessAsync")
	APIResult<Void> doEndProcessAsync(BpmActionDoEndVo doEndVo);

	@PostMapping("/doEndProcessBatchAsync")
	APIResult<Void> doEndProcessBatchAsync(BpmActionDoEndBatchVo doEndBatchVo);

	/**
	 * Task ids and user ids both come as arrays, so a single GET can cover several tasks and
	 * users.
	 */
	@GetMapping("/assignee")
	APIResult<Void> assignee(String[] taskIdArr, String[] userIdArr);

	/**
	 * lock takes an ignorePermission flag, but unlock below takes only the task id.
	 */
	@GetMapping("/lock")
	APIResult<Void> lock(String taskId, Boolean ignorePermission);

	@GetMapping("/unlock")
	APIResult<Void> unlock(String taskId);

	@GetMapping("/suspendProcess")
	APIResult<Void> suspendProcess(String taskId, Boolean ignorePermission);

	@GetMapping("/suspendProcessAsync")
	APIResult<Void> suspendProcessAsync(String taskId, Boolean ignorePermission);

	@GetMapping("/recoverProcess")
	APIResult<Void> recoverProcess(String taskId, Boolean ignorePermission);

	@GetMapping("/recoverProcessAsync")
	APIResult<Void> recoverProcessAsync(String taskId, Boolean ignorePermission);

	/**
	 * The batch suspend and recover calls take all task ids in one String. assignee takes an array
	 * and updateExecutor takes a list, so a caller must join the ids here.
	 */
	@GetMapping("/batchSuspendProcess")
	APIResult<Void> batchSuspendProcess(String taskIds, Boolean ignorePermission);

	@GetMapping("/batchSuspendProcessAsync")
	APIResult<Void> batchSuspendProcessAsync(String taskIds, Boolean ignorePermission);

	@GetMapping("/batchRecoverProcess")
	APIResult<Void> batchRecoverProcess(String taskIds, Boolean ignorePermission);

	@GetMapping("/batchRecoverProcessAsync")
	APIResult<Void> batchRecoverProcessAsync(String taskIds, Boolean ignorePermission);

	/**
	 * Batch agree and batch oppose use their own batch request types and take no ignorePermission
	 * flag.
	 */
	@PostMapping("/agreeBatch")
	APIResult<Void> agreeBatch(BpmActionAgreeBatchVo agreeBatchVo);

	@PostMapping("/agreeBatchAsync")
	APIResult<Void> agreeBatchAsync(BpmActionAgreeBatchVo agreeBatchVo);

	@PostMapping("/agree")
	APIResult<Void> agree(BpmActionAgreeVo agreeVo, Boolean ignorePermission);

	@PostMapping("/agreeAsync")
	APIResult<Void> agreeAsync(BpmActionAgreeVo agreeVo);

	@PostMapping("/save")
	APIResult<Void> save(BpmActionSaveVo saveVo, Boolean ignorePermission);

	@PostMapping("/saveAsync")
	APIResult<Void> saveAsync(BpmActionSaveVo saveVo);

	/**
	 * revoke, abandon and trigger take no ignorePermission flag in either their plain or their
	 * Async form.
	 */
	@PostMapping("/revoke")
	APIResult<Void> revoke(BpmActionRevokeVo revokeVo);

	@PostMapping("/revokeAsync")
	APIResult<Void> revokeAsync(BpmActionRevokeVo revokeVo);

	@PostMapping("/oppose")
	APIResult<Void> oppose(BpmActionOpposeVo opposeVo, Boolean ignorePermission);

	@PostMapping("/opposeAsync")
	APIResult<Void> opposeAsync(BpmActionOpposeVo opposeVo);

	@PostMapping("/opposeBatch")
	APIResult<Void> opposeBatch(BpmActionOpposeBatchVo opposeBatchVo);

	@PostMapping("/opposeBatchAsync")
	APIResult<Void> opposeBatchAsync(BpmActionOpposeBatchVo opposeBatchVo);

	@PostMapping("/abandon")
	APIResult<Void> abandon(BpmActionAbandonVo abandonVo);

	@PostMapping("/abandonAsync")
	APIResult<Void> abandonAsync(BpmActionAbandonVo abandonVo);

	@PostMapping("/trigger")
	APIResult<Void> trigger(BpmActionTriggerVo triggerVo);

	@PostMapping("/triggerAsync")
	APIResult<Void> triggerAsync(BpmActionTriggerVo triggerVo);

	@PostMapping("/reject")
	APIResult<Void> reject(BpmActionRejectVo rejectVo, Boolean ignorePermission);

	@PostMapping("/rejectAsync")
	APIResult<Void> rejectAsync(BpmActionRejectVo rejectVo);

	@PostMapping("/rejectToStarter")
	APIResult<Void> rejectToStarter(BpmActionRejectStarterVo rejectStarterVo, Boolean ignorePermission);

	@PostMapping("/rejectToStarterAsync")
	APIResult<Void> rejectToStarterAsync(BpmActionRejectStarterVo rejectStarterVo);

	@PostMapping("/rejectToPrevious")
	APIResult<Void> rejectToPrevious(BpmActionRejectPreviousVo rejectPreviousVo, Boolean ignorePermission);

	@PostMapping("/rejectToPreviousAsync")
	APIResult<Void> rejectToPreviousAsync(BpmActionRejectPreviousVo rejectPreviousVo);

	@PostMapping("/delegate")
	APIResult<Void> delegate(BpmActionDelegateVo delegateVo, Boolean ignorePermission);

	@PostMapping("/delegateAsync")
	APIResult<Void> delegateAsync(BpmActionDelegateVo delegateVo);

	@PostMapping("/circulate")
	APIResult<Void> circulate(BpmActionCirculateVo circulateVo, Boolean ignorePermission);

	@PostMapping("/circulateAsync")
	APIResult<Void> circulateAsync(@RequestBody(required = true) BpmActionCirculateVo circulateVo);

	/**
	 * Takes the task ids as a list rather than one string or an array.
	 */
	@PostMapping("/updateExecutor")
	APIResult<Void> updateExecutor(List<String> taskIds);
}
