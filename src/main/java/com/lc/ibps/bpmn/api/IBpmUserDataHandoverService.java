/*
 * Declares the reading side of user data handover under /bpm/userDataHandover: paged queries of
 * handover kinds and of their run logs, a single kind by id, and parsing the select fields of a
 * SQL string. It shares its base path with the managing interface. Its paths must therefore stay
 * clear of save, execute, remove and setEnable.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverLogPo;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** User data handover over HTTP, the reading side. */
@RequestMapping("/bpm/userDataHandover")
@ResponseBody
public interface IBpmUserDataHandoverService {

	/**
	 * query and queryLog take an APIRequest and return an APIPageList, so paging and filters
	 * travel inside the request object.
	 */
	@PostMapping("/query")
	APIResult<APIPageList<BpmUserDataHandoverPo>> query(APIRequest request);

	@GetMapping("/get")
	APIResult<BpmUserDataHandoverPo> get(String id);

	@PostMapping("/queryLog")
	APIResult<APIPageList<BpmUserDataHandoverLogPo>> queryLog(APIRequest request);

	/** The select fields of a SELECT statement. */
	@GetMapping("/parsingSelectField")
	APIResult<List<Object>> parsingSelectField(String sqlString);
}
