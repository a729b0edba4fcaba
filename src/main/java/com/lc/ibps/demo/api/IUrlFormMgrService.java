/*
 * Declares the write endpoints under /demo/urlForm: save takes the form's action command and
 * remove an array of ids; both answer with an APIResult that carries no data.
 */
package com.lc.ibps.demo.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.cloud.entity.APIResult;

/** Writes of the URL form demo over HTTP. */
@RequestMapping("/demo/urlForm")
@ResponseBody
public interface IUrlFormMgrService {

	@PostMapping("/save")
	APIResult<Void> save(ActionCmd actionCmd);

	@GetMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
