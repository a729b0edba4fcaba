package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** Recorded (failed or waiting) asynchronous process actions over HTTP. */
@RequestMapping("/bpm/execErr")
@ResponseBody
public interface IBpmExecErrService {

	@PostMapping("/query")
	APIResult<APIPageList<BpmExecErrPo>> query(APIRequest request);

	@GetMapping("/get")
	APIResult<BpmExecErrPo> get(String id);

	@PostMapping("/save")
	APIResult<Void> save(BpmExecErrPo bpmExecErrPo);

	@GetMapping("/remove")
	APIResult<Void> remove(String[] ids);

	/** Runs one recorded action again. */
	@GetMapping("/retryExec")
	APIResult<Void> retryExec(String id);

	/** Runs the recorded actions again in the background. */
	@GetMapping("/retryExecAsync")
	APIResult<Void> retryExecAsync(String[] ids);

	/** The start form data of the process definition of a record. */
	@GetMapping("/getBpmExecErrFormData")
	APIResult<Map<String, Object>> getBpmExecErrFormData(String execErrId);
}
