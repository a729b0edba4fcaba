/*
 * Spring service that lets callers list, read, save, delete, enable or disable and execute user
 * data handover records, list the handover logs, and parse the select fields of an SQL string.
 * Reads go to the two repositories, while writes go through the handover domain object. Each
 * operation builds an APIResult and wraps its work in a try block that turns any exception into an
 * error result through setExceptionResult. Input checks in execute and remove, and the body
 * logging in save, sit before that block, so their exceptions reach the caller instead of becoming
 * error results.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmUserDataHandoverMgrService;
import com.lc.ibps.bpmn.api.IBpmUserDataHandoverService;
import com.lc.ibps.bpmn.api.constant.BpmUserDataHandoverType;
import com.lc.ibps.bpmn.domain.BpmUserDataHandover;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverLogPo;
import com.lc.ibps.bpmn.persistence.entity.BpmUserDataHandoverPo;
import com.lc.ibps.bpmn.repository.BpmUserDataHandoverLogRepository;
import com.lc.ibps.bpmn.repository.BpmUserDataHandoverRepository;
import com.lc.ibps.bpmn.utils.BpmUserDataHandoverUtil;
import com.lc.ibps.bpmn.vo.BpmUserDataHandoverVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.utils.BpmUserDataHandoverAsyncUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre> 
 * 描述：用户交接数据管理
 * </pre>
 */
@Api(tags = { "用户交接数据管理" }, value = "用户交接数据")
@Service
public class BpmUserDataHandoverProvider extends GenericProvider implements IBpmUserDataHandoverService,IBpmUserDataHandoverMgrService {

	// Read side for handover records, used by query, get and the built-in type check in remove.
	private BpmUserDataHandoverRepository bpmUserDataHandoverRepository;

	// Write side for handover records, used by save, remove and setEnable.
	private BpmUserDataHandover bpmUserDataHandover;

	// Only read, by queryLog; nothing in this class writes logs.
	private BpmUserDataHandoverLogRepository bpmUserDataHandoverLogRepository;

	// All three collaborators arrive by setter injection, so an instance built without these
	// setters being called fails with a NullPointerException on first use.
	@Autowired
	public void setBpmUserDataHandoverRepository(BpmUserDataHandoverRepository bpmUserDataHandoverRepository) {
		this.bpmUserDataHandoverRepository = bpmUserDataHandoverRepository;
	}

	@Autowired
	public void setBpmUserDataHandover(BpmUserDataHandover bpmUserDataHandover) {
		this.bpmUserDataHandover = bpmUserDataHandover;
	}

	@Autowired
	public void setBpmUserDataHandoverLogRepository(BpmUserDataHandoverLogRepository bpmUserDataHandoverLogRepository) {
		this.bpmUserDataHandoverLogRepository = bpmUserDataHandoverLogRepository;
	}

	@ApiOperation(value = "用户交接数据列表(分页条件查询)数据", notes = "用户交接数据列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmUserDataHandoverPo>> query(@RequestBody @ApiParam(name = "request", value = "传入查询请求json字符串", required = true) APIRequest request) {
		APIResult<APIPageList<BpmUserDataHandoverPo>> result = new APIResult<APIPageList<BpmUserDataHandoverPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// The repository call and the page wrapping share one try block, so a failure in
			// either yields an error result that carries no data.
			List<BpmUserDataHandoverPo> data = this.bpmUserDataHandoverRepository.query(queryFilter);
			APIPageList<BpmUserDataHandoverPo> apiPageData = getAPIPageList(data);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.query"));
			result.setData(apiPageData);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "根据id查询用户交接数据", notes = "根据id查询用户交接数据")
	@Override
	public APIResult<BpmUserDataHandoverPo> get(@RequestParam(value = "id", required = true) @ApiParam(name = "id", value = "查询id", required = true) String id) {
		APIResult<BpmUserDataHandoverPo> result = new APIResult<BpmUserDataHandoverPo>();
		try {
			// The repository result is passed through unchecked, so an unknown id gets no
			// not-found error here and the success message is still set.
			BpmUserDataHandoverPo bpmUserDataHandoverPo = this.bpmUserDataHandoverRepository.get(id);
			result.setData(bpmUserDataHandoverPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.query"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "用户交接日志查询", notes = "用户交接日志查询")
	@Override
	public APIResult<APIPageList<BpmUserDataHandoverLogPo>> queryLog(@RequestBody @ApiParam(name = "request", value = "传入查询请求json字符串", required = true) APIRequest request) {
		APIResult<APIPageList<BpmUserDataHandoverLogPo>> result = new APIResult<APIPageList<BpmUserDataHandoverLogPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmUserDataHandoverLogPo> data = this.bpmUserDataHandoverLogRepository.query(queryFilter);
			APIPageList<BpmUserDataHandoverLogPo> apiPageData = getAPIPageList(data);
			result.setData(apiPageData);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.queryLog"));
		} catch (Exception e) {
			// Uses the log-specific error code, unlike the other operations, so callers can tell a
			// failed log query from a failed handover operation.
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_LOG.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_LOG.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存用户交接数据信息", notes = "保存用户交接数据信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@RequestBody @ApiParam(name = "bpmUserDataHandoverPo", value = "用户交接数据对象", required = true) BpmUserDataHandoverPo bpmUserDataHandoverPo) {
		APIResult<Void> result = new APIResult<Void>();
		// The body is logged before the try block, so it must be non-null; a null body throws here
		// and escapes instead of becoming an error result.
		logger.info("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.save()--->bpmUserDataHandoverPo: {}", bpmUserDataHandoverPo.toString());
		try {
			this.bpmUserDataHandover.save(bpmUserDataHandoverPo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.save"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "执行用户交接", notes = "执行用户交接", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> execute(@ApiParam(name = "bpmUserDataHandoverVo", value = "用户流程数据交接参数对象", required = true) @RequestBody BpmUserDataHandoverVo bpmUserDataHandoverVo) {
		String handoverId = bpmUserDataHandoverVo.getHandoverId();
		String recipientId = bpmUserDataHandoverVo.getRecipientId();
		// Rejects a blank handover or recipient id and handing data to oneself: handoverId "u1"
		// with recipientId "u1" fails, as does "u1" with "". The exception is thrown before the
		// try block, so the caller receives it rather than an error result.
		if (StringUtil.isBlank(handoverId) || StringUtil.isBlank(recipientId) || handoverId.equals(recipientId)) {
			throw new BaseException(StateEnum.ERROR_BPMN_USER_NOT_EQUAL.getCode(), StateEnum.ERROR_BPMN_USER_NOT_EQUAL.getText());
		}
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The success message only means that this call returned without throwing; it does not
			// report on the handover work itself.
			BpmUserDataHandoverAsyncUtil.asynchronousUserDataHandover(bpmUserDataHandoverVo);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.execute"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "删除用户交接数据", notes = "删除用户交接数据", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> remove(@RequestParam(value = "ids", required = true) @ApiParam(name = "ids", value = "用户交接数据ID数组", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		// The whole batch is checked before anything is deleted: for ids [a, b] where b has a type
		// listed in BpmUserDataHandoverType, the exception stops the call and a is kept as well.
		// The lookup and the exception both sit outside the try block, so their failures propagate
		// to the caller.
		List<BpmUserDataHandoverPo> BpmUserDataHandovers = bpmUserDataHandoverRepository.findByIds(Arrays.asList(ids));
		if (BeanUtils.isNotEmpty(BpmUserDataHandovers)) {
			for (BpmUserDataHandoverPo bpmUserDataHandover : BpmUserDataHandovers) {
				if (BpmUserDataHandoverType.contains(bpmUserDataHandover.getType())) {
					// The type name is both formatted into the message text and passed as an extra
					// argument to the exception.
					throw new BaseException(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE.getCode(), String.format(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER_TYPE_NOT_EDITABLE.getText(), bpmUserDataHandover.getTypeName()), bpmUserDataHandover.getTypeName());
				}
			}
		}
		try {
			// Receives the original id array, including any ids that matched no record in the
			// check above.
			this.bpmUserDataHandover.deleteByIds(ids);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.remove"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "设置用户交接数据 启用/禁用", notes = "设置 用户交接数据 启用/禁用", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> setEnable(@RequestParam(value = "id", required = true) @ApiParam(name = "id", value = "用户交接数据id", required = true) String id, @RequestParam(value = "isEnabled", required = true) @ApiParam(name = "isEnabled", value = "是否启用", required = true) String isEnabled) {
		APIResult<Void> result = new APIResult<Void>();
		// Only the exact string "Y" picks the enable label; any other value, such as "y", "N" or
		// empty, picks the disable label, while isEnabled itself goes to setEnable unchanged.
		String prfix = "Y".equals(isEnabled) ? I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.enable") : I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.disable");
		try {
			bpmUserDataHandover.setEnable(id, isEnabled);
			// The final message joins the chosen label and a shared suffix.
			result.setMessage(StringUtil.build(prfix, I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmUserDataHandoverProvider.setEnable")));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "解析查询语句的select字段", notes = "解析查询语句的select字段", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<List<Object>> parsingSelectField(@RequestParam(value = "sqlString", required = true) @ApiParam(name = "sqlString", value = "查询SQL字符串", required = true) String sqlString) {
		APIResult<List<Object>> result = new APIResult<List<Object>>();
		try {
			// A null or empty parse result leaves the data unset, so the caller sees no data
			// rather than an empty list; this operation also sets no success message.
			List<Object> objects = BpmUserDataHandoverUtil.parsingSelectField(sqlString);
			if (BeanUtils.isNotEmpty(objects)) {
				result.setData(objects);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getText(), e);
		}
		return result;
	}


}
