/*
 * Provides create, read and delete operations over an API for process form data filter records.
 * Paged query and lookup by id read from the repository, while save and delete by an id array go
 * through the domain object. Each method builds its own result and turns any exception into an
 * error result with the generic error code and text, so no exception reaches the caller. Save and
 * remove set fixed success messages on the result only after the domain call returns.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmFormFilterService;
import com.lc.ibps.bpmn.domain.BpmFormFilter;
import com.lc.ibps.bpmn.persistence.entity.BpmFormFilterPo;
import com.lc.ibps.bpmn.repository.BpmFormFilterRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *
 * 流程字表单数据过滤管理
 */
@Api(tags = "流程字表单数据过滤管理", value = "流程字表单数据过滤数据")
@Service
public class BpmFormFilterProvider extends GenericProvider implements IBpmFormFilterService {

	/**
	 * Reads come from the repository and writes go to the domain object on the next line; both are
	 * set by setter injection.
	 */
	private BpmFormFilterRepository bpmFormFilterRepository;
	private BpmFormFilter domain;

	@Autowired
	public void setBpmFormFilterRepository(BpmFormFilterRepository bpmFormFilterRepository) {
		this.bpmFormFilterRepository = bpmFormFilterRepository;
	}

	@Autowired
	public void setBpmFormFilter(BpmFormFilter domain) {
		this.domain = domain;
	}

	/**
	 * 对流程字表单数据过滤列表的分页查询
	 */
	@ApiOperation(value = "流程字表单数据过滤列表(分页条件查询)数据", notes = "流程字表单数据过滤列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmFormFilterPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true)APIRequest request) {
		APIResult<APIPageList<BpmFormFilterPo>> result = new APIResult<APIPageList<BpmFormFilterPo>>();
		try {
			// Paging and filter settings from the request become a QueryFilter, and getAPIPageList
			// wraps the returned list for the response.
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmFormFilterPo> data = bpmFormFilterRepository.query(queryFilter);
			APIPageList<BpmFormFilterPo> apiPageData = getAPIPageList(data);
			result.setData(apiPageData);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
		return result;
	}


	/**
     * 根据ID获取一条流程字表单数据过滤数据
     * @param id 查询id
     */
	@ApiOperation(value = "根据id查询流程字表单数据过滤", notes = "根据id查询流程字表单数据过滤")
	@Override
	public APIResult<BpmFormFilterPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmFormFilterPo> result = new APIResult<BpmFormFilterPo>();
    	try {
			BpmFormFilterPo bpmFormFilterPo = bpmFormFilterRepository.get(id);
			// No not-found check is made; whatever the repository returns for the id becomes the
			// result data.
			result.setData(bpmFormFilterPo);
        } catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
    	return result;
    }

	/**
	 * 根据流程字表单数据过滤，保存流程字表单数据过滤数据
	 */
	@ApiOperation(value = "保存", notes = "保存流程字表单数据过滤信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmFormFilterPo", value = "流程字表单数据过滤对象", required = true) @RequestBody(required = true)BpmFormFilterPo bpmFormFilterPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// toString on the body is evaluated before the save, so a null body raises here and
			// ends in the catch.
			logger.info(" com.lc.ibps.bpm.provider.BpmFormFilterProvider.save()--->bpmFormFilterPo: {}", bpmFormFilterPo.toString());
			domain.save(bpmFormFilterPo);
			//返回提示信息
			result.setMessage("保存流程字表单数据过滤成功");
    	} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
    	return result;
    }

	/**
   	 * 根据提供的ID数组，删除流程字表单数据过滤数据
   	 * @param ids 访问id数组
   	 */
       @ApiOperation(value = "删除", notes = "删除流程字表单数据过滤", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
   	@Override
   	public APIResult<Void> remove(@ApiParam(name = "ids", value = "流程字表单数据过滤ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
   		APIResult<Void> result = new APIResult<Void>();
   		try {
			// The whole id array goes to the domain in one call, and the success message below is
			// set only if that call returns without throwing.
			domain.deleteByIds(ids);
			//返回提示信息
			result.setMessage("删除流程字表单数据过滤成功");
		} catch (Exception e) {
			// Because the success message is set after deleteByIds, a failure skips it and the
			// result carries the generic error code and text instead.
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
       	}
       	return result;
	}
}
