/*
 * Declares the HTTP contract for form data filters under /bpm/formFilter: a posted query answered
 * as a page list, fetch by id, save of a whole filter and removal of several ids, each wrapped in
 * an APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmFormFilterPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** Form data filters over HTTP. */
@RequestMapping("/bpm/formFilter")
@ResponseBody
public interface IBpmFormFilterService {

	@PostMapping("/query")
	APIResult<APIPageList<BpmFormFilterPo>> query(APIRequest request);

	@GetMapping("/get")
	APIResult<BpmFormFilterPo> get(String id);

	@PostMapping("/save")
	APIResult<Void> save(BpmFormFilterPo bpmFormFilterPo);

	/**
	 * Removal is a GET taking an id array.
	 */
	@GetMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
