/*
 * Exposes the scheduled auto-start endpoint. The job group, job name and trigger name arrive as
 * required request headers, and the tenant id arrives as an optional one. All four are passed
 * unchanged to the injected auto-start domain object. Any failure from that call becomes an error
 * result rather than being thrown.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.bpmn.api.IBpmAutoStartService;
import com.lc.ibps.bpmn.job.AutoStartDomain;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 *
 * 流程自启动管理
 */
@Api(tags = "流程自发启动设置管理", value = "流程自发启动设置数据")
@Service
public class BpmAutoStartProvider extends GenericProvider implements IBpmAutoStartService {

	/**
	 * Set by setter injection; execute depends on it being set before any request arrives.
	 */
	private AutoStartDomain autoStartDomain;

	@Autowired
	public void setBpmAutoStart(AutoStartDomain autoStartDomain) {
		this.autoStartDomain = autoStartDomain;
	}

	@ApiOperation(value = "流程自发启动", notes = "流程自发启动", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> execute(
			@RequestHeader(name = "quartz_group", required = true) String group,
			@RequestHeader(name = "quartz_job", required = true) String jobName,
			@RequestHeader(name = "quartz_trigger", required = true) String trigName,
			@RequestHeader(name = "X-Authorization-tenantid", required = false) String tenantId) {
		// Returned unchanged when the domain call completes; only the catch below changes it.
		APIResult<Void> result = new APIResult<Void>();
		try {
			autoStartDomain.execute(group, jobName, trigName, tenantId);
		} catch (Exception e) {
			// Any exception becomes the BPMN task error code and text on the result, so the
			// endpoint does not throw to its caller.
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
