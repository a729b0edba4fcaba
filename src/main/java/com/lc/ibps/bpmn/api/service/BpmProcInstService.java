package com.lc.ibps.bpmn.api.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * Starts process instances, saves drafts, and suspends and recovers instances.
 * <p>
 * The {@code *Async} methods return at once and do the same work on another thread, with the given user
 * context installed there; a failure is recorded as an exec-error row with what is needed to run it again.
 * Their {@code throwException} flag is set when the caller runs such a recorded job again: the failure is then
 * thrown to it instead of recorded.
 */
public interface BpmProcInstService {

	/** Starts an instance: writes it and the tasks of its first user nodes. */
	IBpmProcInst startProcInst(ProcInstCmd cmd);

	void startProcInstAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException);

	/** Starts one instance per command, in order; the first failure stops the rest. */
	List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds);

	/**
	 * Starts one instance of the definition with that key for each business data row: the rows with those ids of
	 * the business object, stored as {@code saveType} says.
	 */
	void startProcInstsAsync(ContextBaseModelVo contextVo, HttpServletRequest request, BoDefPo boDef, String[] ids, String saveType, String defKey, boolean throwException);

	/**
	 * Starts one instance per command and returns them; with {@code throwException} the first failure is thrown,
	 * otherwise failed starts are left out.
	 */
	List<IBpmProcInst> startProcInstsExector(List<ProcInstCmd> cmds, boolean throwException);

	/** Saves a draft: the instance in the draft state with its business data, no tasks. */
	IBpmProcInst saveDraft(ProcInstCmd cmd);

	void saveDraftAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException);

	/** Suspends the instance of the task. */
	void suspendProcInst(String taskId, String bpmnInstId);

	void suspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException);

	/** Recovers the suspended instance of the task. */
	void recoverProcInst(String taskId, String bpmnInstId);

	void recoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException);

	/** Suspends the instances of the tasks (comma-separated ids). */
	void batchSuspendProcInst(String taskIds, boolean throwException, String ip);

	void batchSuspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException);

	/** Recovers the instances of the tasks (comma-separated ids). */
	void batchRecoverProcInst(String taskIds, boolean throwException, String ip);

	void batchRecoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException);
}
