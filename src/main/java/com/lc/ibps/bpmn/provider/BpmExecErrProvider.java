/*
 * Serves records of failed process submissions: paged query and lookup read from the repository,
 * while save, delete and re-execution go through the domain object. dealRetryExec is the shared
 * core. It loads a record and re-executes it according to its error and action types. It then
 * deletes the record if the retry succeeded, or saves it with an incremented repeat count and
 * cause otherwise. retryExecAsync fetches this class from the application context so that @Async
 * on dealRetryExecAsync takes effect. That method loops over the ids on a named executor and then
 * clears request, tenant, context and datasource state.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmExecErrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.domain.BpmExecErr;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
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
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;

/**
 *
 * 流程提交异常记录表管理
 */
@Api(tags = "流程提交异常记录表管理", value = "流程提交异常记录表数据")
@Service
public class BpmExecErrProvider extends GenericProvider implements IBpmExecErrService {

	/**
	 * Reads go through the repository, while writes and re-execution go through the domain object
	 * on the next line. All three collaborators are set by setter injection.
	 */
	private BpmExecErrRepository bpmExecErrRepository;
	private BpmExecErr bpmExecErr;
	private IBpmInstService bpmInstService;

	@Autowired
	public void setBpmExecErrRepository(BpmExecErrRepository bpmExecErrRepository) {
		this.bpmExecErrRepository = bpmExecErrRepository;
	}

	@Autowired
	public void setBpmExecErr(BpmExecErr bpmExecErr) {
		this.bpmExecErr = bpmExecErr;
	}
	@Autowired
	public void setBpmInstService(IBpmInstService bpmInstService) {
		this.bpmInstService = bpmInstService;
	}
	/**
	 * 对流程提交异常记录表列表的分页查询
	 */
	@ApiOperation(value = "流程提交异常记录表列表(分页条件查询)数据", notes = "流程提交异常记录表列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmExecErrPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true)APIRequest request) {
		APIResult<APIPageList<BpmExecErrPo>> result = new APIResult<APIPageList<BpmExecErrPo>>();
		try {
			// The request's paging and filter settings become a QueryFilter, and getAPIPageList
			// wraps the returned list for the response.
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmExecErrPo> data = bpmExecErrRepository.query(queryFilter);
			APIPageList<BpmExecErrPo> apiPageData = getAPIPageList(data);
			result.setData(apiPageData);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
		return result;
	}


	/**
     * 根据ID获取一条流程提交异常记录表数据
     * @param id 查询id
     */
	@ApiOperation(value = "根据id查询流程提交异常记录表", notes = "根据id查询流程提交异常记录表")
	@Override
	public APIResult<BpmExecErrPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmExecErrPo> result = new APIResult<BpmExecErrPo>();
    	try {
			// No not-found check is made; whatever the repository returns for the id becomes the
			// result data.
			BpmExecErrPo bpmExecErrPo = bpmExecErrRepository.get(id);
			result.setData(bpmExecErrPo);
        } catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
    	return result;
    }

	/**
	 * 根据流程提交异常记录表，保存流程提交异常记录表数据
	 */
	@ApiOperation(value = "保存", notes = "保存流程提交异常记录表信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmExecErrPo", value = "流程提交异常记录表对象", required = true) @RequestBody(required = true)BpmExecErrPo bpmExecErrPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// toString is called on the body before saving, so a null body raises here and the
			// catch reports it as an error.
			logger.info(" com.lc.ibps.demo.provider.BpmExecErrProvider.save()--->bpmExecErrPo: {}", bpmExecErrPo.toString());
			bpmExecErr.save(bpmExecErrPo);
			//返回提示信息
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
    	} catch (Exception e) {
   		 	setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
    	return result;
    }

	/**
   	 * 根据提供的ID数组，删除流程提交异常记录表数据
   	 * @param ids 访问id数组
   	 */
       @ApiOperation(value = "删除", notes = "删除流程提交异常记录表", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
   	@Override
   	public APIResult<Void> remove(@ApiParam(name = "ids", value = "流程提交异常记录表ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
   		APIResult<Void> result = new APIResult<Void>();
   		try {
			bpmExecErr.deleteByIds(ids);
			//返回提示信息
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
       	}
       	return result;
	}



	@ApiOperation(value = "重试提交流程", notes = "流程提交异常记录重试提交", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
   	public APIResult<Void> retryExec(@ApiParam(name = "id", value = "流程提交异常记录表ID", required = true) @RequestParam(name = "id", required = true) String id) {
   		APIResult<Void> result = new APIResult<Void>();
   		try {
   			// Runs synchronously on the request thread. A blank id, or an id with no record,
   			// returns quietly and the message below is still set.
   			dealRetryExec(id);
			//返回提示信息
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
       	}
       	return result;
   	}




	@ApiOperation(value = "重试提交流程异步处理", notes = "流程提交异常记录重试提交异步处理", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> retryExecAsync(@ApiParam(name = "ids", value = "流程提交异常记录表ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// A null or empty id array skips the async work and only sets the ids message.
			if(ids != null && ids.length >0) {
				// Calling through the bean from the context rather than through this lets Spring's
				// proxy apply @Async. The retries run on another thread, and the response returns
				// without waiting for them.
				AppUtil.getBean(BpmExecErrProvider.class).dealRetryExecAsync(ids);
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmInstProvider.startAsync"));
			}else {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.public.ids"));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
		return result;
	}


	@ApiOperation(value = "根据id查询流程提交异常记录表", notes = "根据id查询流程提交异常记录表")
	@Override
	public APIResult<Map<String, Object>> getBpmExecErrFormData(@ApiParam(name = "execErrId", value = "查询id", required = true)  @RequestParam(name = "execErrId", required = true) String execErrId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmExecErrPo bpmExecErrPo = bpmExecErrRepository.get(execErrId);
        	// The whole result is replaced by the instance service's form data for the record's
        	// process definition. If no record exists, reading its definition id raises and the
        	// catch reports the error.
        	result=bpmInstService.getFormData(bpmExecErrPo.getProcDefId(), null, false);
        } catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR.getCode(),StateEnum.ERROR.getText(), e);
		}
    	return result;
    }


	public void dealRetryExec(String id) {
		// Blank ids and ids with no record are skipped without error, so the async loop moves on
		// to the next id.
		if(StringUtils.isBlank(id)) {
			return;
		}
		BpmExecErrPo bpmExecErrPo = bpmExecErrRepository.get(id);
		if(bpmExecErrPo == null) {
			return;
		}
		try {
			// Only two cases execute: bpmInst records whose action is startProcInst, and any task
			// record. Other combinations run nothing and reach the finally with the retCode they
			// were loaded with.
			if ("bpmInst".equalsIgnoreCase(bpmExecErrPo.getErrType())) {
				if ("startProcInst".equalsIgnoreCase(bpmExecErrPo.getActionType())) {
					bpmExecErr.execute(bpmExecErrPo);
					// Marking success only after execute returns is what lets the finally block
					// delete the record.
					bpmExecErrPo.setRetCode(StateEnum.SUCCESS.getCode());
				}

			} else if ("task".equalsIgnoreCase(bpmExecErrPo.getErrType())) {
				bpmExecErr.execute(bpmExecErrPo);
				bpmExecErrPo.setRetCode(StateEnum.SUCCESS.getCode());
			}

		} catch ( Exception e) {
			e.printStackTrace();

			// A failure raises the stored repeat count by one, for example from 2 to 3, and
			// records the error code and the analysed cause.
			int retryTimes = bpmExecErrPo.getRepeatTimes();
			bpmExecErrPo.setRepeatTimes(++retryTimes);
			bpmExecErrPo.setRetCode(StateEnum.ERROR.getCode());
			bpmExecErrPo.setRetMsg(ExceptionUtil.analysisCause(e));

		} finally {
			// 成功则删除记录，否则保存重试结果
			if (StateEnum.SUCCESS.getCode() == bpmExecErrPo.getRetCode()) {
				bpmExecErr.delete(bpmExecErrPo.getId());
			} else {
				bpmExecErr.save(bpmExecErrPo);
			}
		}

	}




	/**
	 * Runs on the executor bean named repeatBpmExecExecutor when it is called through the Spring
	 * proxy; the ids are processed one after another.
	 */
	@Async("repeatBpmExecExecutor")
	public Future<String> dealRetryExecAsync(String[] ids) {
		try {
			if(ids != null && ids.length >0) {
				for(String id : ids) {
					// Execution failures are caught inside dealRetryExec, so one failing id does
					// not stop the rest. Errors raised while loading or saving a record still
					// propagate and end the loop.
					dealRetryExec(id);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The pooled thread is reset here so that request attributes, tenant, context and
			// datasource selection do not carry over to the next task on that thread.
			RequestContextHolder.resetRequestAttributes();
			TenantContext.clear();
			ContextUtil.cleanAll(); // 清除上下文数据。
			DbContextHolder.clearDataSource();
		}
		// The Future carries a fixed string once every id has been processed.
		return new AsyncResult<String>("successfully");
	}

}
