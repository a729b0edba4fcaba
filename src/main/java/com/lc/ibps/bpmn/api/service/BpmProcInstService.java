package com.lc.ibps.bpmn.api.service;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/** Starts, drafts, suspends and recovers instances; {@code *Async} forms record failures unless {@code throwException}. */
public interface BpmProcInstService {

	IBpmProcInst startProcInst(ProcInstCmd cmd);

	void startProcInstAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException);

	List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds);

	/** Starts one instance of the definition for each business data row with those ids. */
	void startProcInstsAsync(ContextBaseModelVo contextVo, HttpServletRequest request, BoDefPo boDef, String[] ids, String saveType, String defKey, boolean throwException);

	/** Starts one instance per command; without {@code throwException} failed starts are left out. */
	List<IBpmProcInst> startProcInstsExector(List<ProcInstCmd> cmds, boolean throwException);

	IBpmProcInst saveDraft(ProcInstCmd cmd);

	void saveDraftAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException);

	void suspendProcInst(String taskId, String bpmnInstId);

	void suspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException);

	void recoverProcInst(String taskId, String bpmnInstId);

	void recoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException);

	void batchSuspendProcInst(String taskIds, boolean throwException, String ip);

	void batchSuspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException);

	void batchRecoverProcInst(String taskIds, boolean throwException, String ip);

	void batchRecoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException);
}
