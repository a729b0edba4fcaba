package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** Reads of process instances over HTTP: lists, start forms, history, diagrams and look-ups by business key. */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstService {

	/** The instances the current user may see. */
	@PostMapping("/query")
	APIResult<APIPageList<BpmInstPo>> query(APIRequest request);

	@GetMapping("/get")
	APIResult<BpmInstPo> get(String id);

	/** What the start page needs: the definition, its first node, whether the starter picks its users. */
	@GetMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String defId, String defKey, String proInstId);

	/** The form of a start (or of a draft) with buttons, data and permissions. */
	@GetMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String defId, String proInstId, boolean copy);

	@GetMapping("/instFormInfo")
	APIResult<Map<String, Object>> instFormInfo(String instId);

	@PostMapping("/flowHistory")
	APIResult<List<IBpmTaskApproval>> flowHistory(FlowHistoryVo flowHistoryVo);

	@GetMapping("/flowHistorySign")
	APIResult<List<IBpmTaskApproval>> flowHistorySign(String batch);

	/** The approval histories of the sub-processes a call-activity node started. */
	@GetMapping("/flowHistoryCallSub")
	APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(String procInstanceId, String nodeId);

	@PostMapping("/flowHistoryAndOpinion")
	APIResult<Map<String, Object>> flowHistoryAndOpinion(FlowHistoryVo flowHistoryVo);

	@GetMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id, String defKey, String bizKey);

	/** The BPMN XML of a definition or instance, with the styles of the reached nodes. */
	@GetMapping("/flowImageXml")
	APIResult<Map<String, Object>> flowImageXml(String instId, String defId, String defKey, String bizKey, String taskId, boolean ignoreInstIdNull);

	/** The nodes a start goes on to and their users. */
	@PostMapping("/startOutgoing")
	APIResult<Void> startOutgoing(PreStartVo preStartVo);

	@GetMapping("/getByDefKeyBizKey")
	APIResult<IBpmProcInst> getByDefKeyBizKey(String defKey, String bizKey);

	/** The action being run on the instance of a business key (blank when none). */
	@GetMapping("/getActionStatus")
	APIResult<String> getActionStatus(String bizKey);

	/** Whether the definition was started for the business data: {@code false}, or an error when it was. */
	@GetMapping("/isStart")
	APIResult<Boolean> isStart(String id, String defKey);

	@PostMapping("/flowPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(FlowPathSimulationVo flowPathSimulationVo);
}
