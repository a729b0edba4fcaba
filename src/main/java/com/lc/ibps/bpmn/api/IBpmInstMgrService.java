package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.SubDefDataStartVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/** Writes of process instances over HTTP: save, remove, starts and drafts; {@code *Async} forms work afterwards. */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstMgrService {

	@PostMapping("/save")
	APIResult<Void> save(BpmInstPo bpmInstPo);

	@PostMapping("/saveDraft")
	APIResult<Void> saveDraft(APIRequest request);

	@PostMapping("/saveDraftAsync")
	APIResult<Void> saveDraftAsync(APIRequest request);

	/** Removes instances: a super user any, anyone else only his own. */
	@GetMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@PostMapping("/start")
	APIResult<Void> start(APIRequest request);

	@PostMapping("/startAsync")
	APIResult<Void> startAsync(APIRequest request);

	/** Starts the definition once for each stored business data row of the form's business object. */
	@GetMapping("/startFlowFromList")
	APIResult<String> startFlowFromList(String[] ids, String formKey, String defKey);

	@GetMapping("/startFlowFromListAsync")
	APIResult<String> startFlowFromListAsync(String[] ids, String formKey, String defKey);

	/** Starts the definition for the business data of an edit page. */
	@PostMapping("/startFlowFromEdit")
	APIResult<String> startFlowFromEdit(BusDataStartVo busDataStartVo);

	@PostMapping("/startFlowFromEditAsync")
	APIResult<String> startFlowFromEditAsync(BusDataStartVo busDataStartVo);

	/** {@link #startFlowFromList} with its arguments as request parameters. */
	@PostMapping("/startFlowFromListByRequest")
	APIResult<String> startFlowFromListByRequest(APIRequest request);

	@PostMapping("/startFlowFromListByRequestAsync")
	APIResult<String> startFlowFromListByRequestAsync(APIRequest request);

	/** {@link #startFlowFromEdit} with the start object as the request parameter {@code busDataStartVo}. */
	@PostMapping("/startFlowFromEditByRequest")
	APIResult<String> startFlowFromEditByRequest(APIRequest request);

	@PostMapping("/startFlowFromEditByRequestAsync")
	APIResult<String> startFlowFromEditByRequestAsync(APIRequest request);

	/** Starts one instance per row of a sub-table control. */
	@PostMapping("/startSubDefDataList")
	APIResult<String> startSubDefDataList(List<SubDefDataStartVo> voList);
}
