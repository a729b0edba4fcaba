/*
 * Declares the read endpoints under /demo/urlForm, the same path as the write interface: get
 * returns one record by id, and query returns a page built from an APIRequest's filters, page and
 * sorts.
 */
package com.lc.ibps.demo.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** Reads of the URL form demo over HTTP. */
@RequestMapping("/demo/urlForm")
@ResponseBody
public interface IUrlFormService {

	@PostMapping("/query")
	APIResult<APIPageList<UrlFormPo>> query(APIRequest request);

	@GetMapping("/get")
	APIResult<UrlFormPo> get(String id);
}
