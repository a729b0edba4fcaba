/*
 * Exposes the url form example through four operations: paged query, get by id, save and batch
 * remove, each returning an APIResult. Reads go straight to the injected UrlFormRepository, while
 * writes go through the injected UrlForm domain object. Each method catches any exception and
 * turns it into an error result with the ERROR_BPMN code and text instead of throwing, so callers
 * must check the result state. Save first builds a UrlFormPo from the command's JSON business data
 * and business key before handing it to the domain object.
 */
package com.lc.ibps.demo.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.demo.domain.UrlForm;
import com.lc.ibps.bpmn.demo.persistence.entity.UrlFormPo;
import com.lc.ibps.bpmn.demo.repository.UrlFormRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.demo.api.IUrlFormMgrService;
import com.lc.ibps.demo.api.IUrlFormService;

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

@Api(tags = "url表单例子", value = "url表单例子")
@Service
public class UrlFormProvider extends GenericProvider implements IUrlFormService, IUrlFormMgrService {
	
	/**
	 * Read side, used by query and get; set through the autowired setter below.
	 */
	private UrlFormRepository urlFormRepository;

	@Autowired
	public void setUrlFormRepository(UrlFormRepository urlFormRepository) {
		this.urlFormRepository = urlFormRepository;
	}
	
	/**
	 * Write side, used by save and remove; set through the autowired setter below.
	 */
	private UrlForm urlForm;

	@Autowired
	public void setUrlForm(UrlForm urlForm) {
		this.urlForm = urlForm;
	}

	/**
	 * UrlForm信息列表(分页列表)
	 * @return APIResult<APIPageList<UrlFormPo>>
	 */
	@Override
	@ApiOperation(value="url表单例子列表", notes="url表单例子列表(分页条件查询)数据")
	public APIResult<APIPageList<UrlFormPo>> query(
		@ApiParam(name="request", value="传入查询请求json字符串", required=true)
		@RequestBody(required = true) 
		APIRequest request) {
		APIResult<APIPageList<UrlFormPo>> result = new APIResult<APIPageList<UrlFormPo>>();
		try{
			// The inherited helper builds the filter from the request, and getAPIPageList wraps
			// the list the repository returns for it.
			QueryFilter queryFilter = getQueryFilter(request);
			List<UrlFormPo> urlFormList = urlFormRepository.query(queryFilter);
			APIPageList<UrlFormPo> apiPageList = getAPIPageList(urlFormList);
			result.setData(apiPageList);
		}catch (Exception e) {
			// On failure the data stays unset and the error code, text and exception go into the
			// result.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 根据id获取对象信息
	 * @param id
	 * @return APIResult<UrlFormPo>
	 */
	@Override
	@ApiOperation(value="根据id获取对象信息", notes="根据id获取对象信息")
	public APIResult<UrlFormPo> get(
		@ApiParam(name="id", value="查询id", required=true)
		@RequestParam(name = "id", required = true) 
		String id) {
		APIResult<UrlFormPo> result = new APIResult<UrlFormPo>();
		try{
			// Whatever the repository returns for the id is set as data without a check, so an
			// unknown id gives a result with no exception.
			UrlFormPo urlForm = urlFormRepository.get(id);
			result.setData(urlForm);
	    } catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 保存UrlForm信息
	 * @param actionCmd
	 * @return APIResult<Void>
	 */
	@Override
	@ApiOperation(value="保存信息", notes="保存【url表单例子】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> save(
		@ApiParam(name="actionCmd", value="url表单例子对象", required=true)
		@RequestBody(required = true) 
		ActionCmd actionCmd){
		APIResult<Void> result = new APIResult<Void>();
		try{
			// Null when the command carries no business data; the value is passed to save as it
			// is.
			UrlFormPo po = getData(actionCmd);
			urlForm.save(po);
			// The success text comes from the i18n bundle under this key, set only after save
			// returns.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.demo.provider.UrlFormProvider.save"));
		}catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	/**
	 * 构造前台的data获取 UrlForm数据
	 * 
	 * @param cmd
	 * @return
	 */
	private UrlFormPo getData(ActionCmd cmd) {
		// Parses the JSON busData into a UrlFormPo and stamps it with the command's business key
		// as its id; an empty busData returns null before anything is parsed.
		String busData = cmd.getBusData();
		if (BeanUtils.isEmpty(busData)) {
			return null;
		}
		UrlFormPo po = new UrlFormPo();
		// The parsed object returned here replaces the blank instance, which only serves to call
		// getFromJson.
		po = po.getFromJson(busData);
		// Set after parsing, so the business key overrides any id found in the JSON.
		po.setId(cmd.getBusinessKey());
		
		return po;
	}
	
	/**
	 * 批量删除UrlForm记录
	 * @param ids 删除id数组
	 * @return APIResult<Void>
	 */
	@ApiOperation(value="批量删除", notes="批量删除【url表单例子】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Signature
	public APIResult<Void> remove(
		@ApiParam(name="ids", value="删除id数组", required=true) 
		@RequestParam(name="ids", required = false) 
		String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The whole id array goes to the domain object in one call.
			this.urlForm.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.demo.provider.UrlFormProvider.remove"));
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	

}
