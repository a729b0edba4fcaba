package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverPo;
import com.lc.ibps.bpmn.vo.BpmUserDataHandoverVo;
import com.lc.ibps.cloud.entity.APIResult;

/** User data handover over HTTP, the managing side. */
@RequestMapping("/bpm/userDataHandover")
@ResponseBody
public interface IBpmUserDataHandoverMgrService {

	@PostMapping("/save")
	APIResult<Void> save(BpmUserDataHandoverPo bpmUserDataHandoverPo);

	/** Starts a handover; it runs in the background and writes its log row. */
	@PostMapping("/execute")
	APIResult<Void> execute(BpmUserDataHandoverVo bpmUserDataHandoverVo);

	/** Removes kinds; the built-in ones are refused. */
	@GetMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@GetMapping("/setEnable")
	APIResult<Void> setEnable(String id, String isEnabled);
}
