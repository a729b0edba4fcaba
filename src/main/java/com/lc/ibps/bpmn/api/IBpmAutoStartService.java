package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;

/** The scheduler's call that starts a process automatically; the fired job comes in the quartz headers. */
@RequestMapping("/bpm/autoStart")
@ResponseBody
public interface IBpmAutoStartService {

	@GetMapping("/execute")
	APIResult<Void> execute(String group, String jobName, String trigName, String tenantId);
}
