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

/**
 * Reads of process instances over HTTP: the list and one instance, what a start needs (form, buttons, next
 * nodes and their users), the form of an instance, its approval history, its diagram, its simulated path and
 * the look-ups by business key. The bindings of the parameters are on the implementing provider.
 */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstService {

	/** The instances the current user may see; draft, running and suspended ones unless the request filters on {@code STATUS_}. */
	@PostMapping("/query")
	APIResult<APIPageList<BpmInstPo>> query(APIRequest request);

	/** One instance, running or ended. */
	@GetMapping("/get")
	APIResult<BpmInstPo> get(String id);

	/** What the start page needs: the definition id, its first node, and whether the starter picks its users. */
	@GetMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String defId, String defKey, String proInstId);

	/** The form of a start (or of a draft): form, buttons, business data, permissions, field cache. */
	@GetMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String defId, String proInstId, boolean copy);

	/** The form of an instance with its data, as the current user sees it. */
	@GetMapping("/instFormInfo")
	APIResult<Map<String, Object>> instFormInfo(String instId);

	/** The approval history of an instance (by id, task or business key). */
	@PostMapping("/flowHistory")
	APIResult<List<IBpmTaskApproval>> flowHistory(FlowHistoryVo flowHistoryVo);

	/** The approval history of one countersign batch. */
	@GetMapping("/flowHistorySign")
	APIResult<List<IBpmTaskApproval>> flowHistorySign(String batch);

	/** The approval histories of the sub-processes a call-activity node started. */
	@GetMapping("/flowHistoryCallSub")
	APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(String procInstanceId, String nodeId);

	/** The approval history of an instance together with the opinions of its form. */
	@PostMapping("/flowHistoryAndOpinion")
	APIResult<Map<String, Object>> flowHistoryAndOpinion(FlowHistoryVo flowHistoryVo);

	/** The diagram of an instance. */
	@GetMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id, String defKey, String bizKey);

	/** The BPMN XML of a definition or instance, with the styles of the nodes the instance reached. */
	@GetMapping("/flowImageXml")
	APIResult<Map<String, Object>> flowImageXml(String instId, String defId, String defKey, String bizKey, String taskId, boolean ignoreInstIdNull);

	/** The nodes a start goes on to, the ones where a path is chosen, and the users of each. */
	@PostMapping("/startOutgoing")
	APIResult<Void> startOutgoing(PreStartVo preStartVo);

	/** The latest instance of a business key (of a definition key when given). */
	@GetMapping("/getByDefKeyBizKey")
	APIResult<IBpmProcInst> getByDefKeyBizKey(String defKey, String bizKey);

	/** The action being run on the instance of a business key (blank when none). */
	@GetMapping("/getActionStatus")
	APIResult<String> getActionStatus(String bizKey);

	/** Whether the definition was started for the business data: {@code false}, or an error when it was. */
	@GetMapping("/isStart")
	APIResult<Boolean> isStart(String id, String defKey);

	/** The path an instance (or a new start) would take, with the users of each node. */
	@PostMapping("/flowPathSimulation")
	APIResult<List<FlowPathSimulationResultVo>> flowPathSimulation(FlowPathSimulationVo flowPathSimulationVo);
}
