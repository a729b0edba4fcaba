package com.lc.ibps.office.api;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.desktop.entity.Infobox;

/** The dashboard of the current user over HTTP. */
@RequestMapping("/office/bpmInitiated")
@ResponseBody
public interface IBpmInitiatedService {

	/** The six boxes of the current user; a box that could not be filled says why in its message. */
	@GetMapping("/dashboard")
	APIResult<List<Infobox>> dashboard();
}
