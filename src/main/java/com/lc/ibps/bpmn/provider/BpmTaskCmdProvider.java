/*
 * Exposes workflow task operations as a Spring service: adding countersign executors, ending
 * processes, assigning executors, locking and unlocking, suspending and recovering, and task
 * actions such as agree, save, revoke, oppose, abandon, trigger, reject, end, delegate and
 * circulate. Most actions build an IbpsTaskFinishCmd through BpmTaskUtil.getCmd and pass it to
 * BpmTaskActionService. Async variants do the same with the caller's context from
 * ContextUtil.getContextVo(). Synchronous variants first build a handler validator from a
 * repository, check it against process instance or task ids, and release it in a finally block.
 * Exceptions raised inside each try become a StateEnum code and cause in the returned APIResult.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskCmdService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmCirculateUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionCirculateVo;
import com.lc.ibps.bpmn.vo.BpmActionDelegateVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionDoEndVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.EndProcessVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.utils.BpmTaskUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskCmdProvider extends GenericProvider implements IBpmTaskCmdService {
	/**
	 * Used only for debug output of the task id or ids an action works on. Every call sits behind
	 * isDebugEnabled, so the command's id getters are not called when debug logging is off.
	 */
	private final static Logger logger = LoggerFactory.getLogger(BpmTaskCmdProvider.class);

	/**
	 * Bound from com.lc.ibps.bpm.select-or-free-path.user.calc.enabled. The value after the colon
	 * makes it true when the property is absent from the environment.
	 */
	@Value("${com.lc.ibps.bpm.select-or-free-path.user.calc.enabled:true}")
	private boolean pathUserCalcEnabled;

	/**
	 * Bound from business.form.permission.enabled, and true when that property is not configured.
	 */
	@Value("${business.form.permission.enabled:true}")
	private boolean permissionEnabled;

	/**
	 * Bound from business.form.bpm.enabled, with true as the fallback when the key is missing.
	 */
	@Value("${business.form.bpm.enabled:true}")
	private boolean bpmEnabled;

	// 工作台逻辑切换开关是否打开
	@Value("${bpm.desktop.logic.switch.open:true}")
	private boolean logicSwitchEnabled;

	// 流程任务中的跳转范围是否开启
	@Value("${bpm.jump-range.open:false}")
	private boolean jumpRangeEnabled;

	/**
	 * Serves task reads by id, batch reads through findByIds, the setForUpdate/removeForUpdate
	 * bracket, and the repository for the batch validator and the task-keyed count validator.
	 */
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Domain object that receives the assignee, lock, unlock and automaticallyUpdateExecutors
	 * calls. The provider never persists task state itself.
	 */
	private BpmTask bpmTaskDomain;
	/**
	 * Used for suspend and recover, both single and batch, each with a plain and an async form. It
	 * is also one of the services passed into every BpmTaskUtil.getCmd call.
	 */
	private BpmProcInstService bpmInstService;
	/**
	 * bpmFormService, bpmDefineReader and bpmDefineService are used here only as arguments to
	 * BpmTaskUtil.getCmd, which needs them to build the finish command.
	 */
	private BpmFormService bpmFormService;
	private IBpmDefineReader bpmDefineReader;
	private BpmDefineService bpmDefineService;
	/**
	 * Executes the built commands: finishTask for one task, finishTasks for a comma-joined batch,
	 * and finishTaskAsync and finishTasksAsync with a context object for the async endpoints.
	 */
	private BpmTaskActionService bpmTaskActionService;
	/**
	 * Used only by doAddSignTask to add countersign executors.
	 */
	private SignService signService;
	/**
	 * Used only by the four end-process endpoints that take raw task ids or an EndProcessVo. The
	 * action-style end endpoints go through bpmTaskActionService instead.
	 */
	private BpmTaskManagerService bpmTaskManagerService;
	/**
	 * Resolves the id of a lock holder to a user record, so lock and unlock refusals can name the
	 * person holding the task.
	 */
	private IPartyUserService partyUserService;
	/**
	 * Backs validationForCount in lock, unlock and every synchronous task action. Those validators
	 * are checked against process instance ids, not task ids.
	 */
	private BpmInstRepository bpmInstRepository;

	/**
	 * Setter injection: Spring calls each of these setters after the bean is constructed. The
	 * fields are therefore still null during construction and are filled before any request
	 * reaches the endpoints.
	 */
	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskDomain(BpmTask bpmTaskDomain) {
		this.bpmTaskDomain = bpmTaskDomain;
	}

	@Autowired
	public void setBpmInstService(BpmProcInstService bpmInstService) {
		this.bpmInstService = bpmInstService;
	}

	@Autowired
	public void setBpmFormService(BpmFormService bpmFormService) {
		this.bpmFormService = bpmFormService;
	}

	@Autowired
	public void setBpmDefineReader(IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmDefineService(BpmDefineService bpmDefineService) {
		this.bpmDefineService = bpmDefineService;
	}

	@Autowired
	public void setBpmTaskActionService(BpmTaskActionService bpmTaskActionService) {
		this.bpmTaskActionService = bpmTaskActionService;
	}

	@Autowired
	public void setSignService(SignService signService) {
		this.signService = signService;
	}

	@Autowired
	public void setBpmTaskManagerService(BpmTaskManagerService bpmTaskManagerService) {
		this.bpmTaskManagerService = bpmTaskManagerService;
	}

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	/**
	 * Adds countersign executors to a task. Comma-joined user ids and message types from the VO
	 * are split into arrays and passed to SignService.addSignTask, along with the current user,
	 * their super-user flag, the task id and the reason. The returned ResultMessage, not only an
	 * exception, decides between a success message and an ERROR_BPMN_TASK response.
	 */
	@ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doAddSignTask(
			@ApiParam(name = "doAddSignTaskVo", value = "操作的数据", required = true) @RequestBody(required = true) DoAddSignTaskVo doAddSignTaskVo) {
		// Created before the try so both the normal path and the catch block write into the same
		// object that is returned at the end.
		APIResult<Void> result = new APIResult<Void>();

		String taskId = doAddSignTaskVo.getTaskId();
		String userId = doAddSignTaskVo.getAddSignTaskUserId();
		String messageType = doAddSignTaskVo.getMessageType();
		String addReason = doAddSignTaskVo.getAddReason();
		User curUser = ContextUtil.getCurrentUser();
		try {
			// Example: addSignTaskUserId "u1,u2" and messageType "mail" reach the service as
			// ["u1","u2"] and ["mail"]. A null in either field makes split throw inside this try,
			// and the generic catch turns that into ERROR_BPMN_TASK.
			ResultMessage addSignTask = signService.addSignTask(curUser, ContextUtil.isSuper(), taskId,
					userId.split(","), messageType.split(","), addReason);

			// Any result other than ResultMessage.SUCCESS is reported as an error even though no
			// exception was thrown. The service's own message is kept in the cause.
			if (addSignTask.getResult() == ResultMessage.SUCCESS) {
				result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.success"));
			} else {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
				// The cause is built from the localized failure text, a comma and the service's
				// message. The top-level message is the generic localized text for the
				// ERROR_BPMN_TASK state.
				result.setCause(StringUtil.build(
						I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doAddSignTask.failure"), ",",
						addSignTask.getMessage()));
			}

		} catch (Exception e) {
			// setExceptionResult is inherited from GenericProvider. It takes the result, the state
			// code, the state text and the caught exception.
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Ends the processes of one or more comma-joined task ids through
	 * BpmTaskManagerService.endProcessForeachByTaskIds, with the current user's id as operator
	 * argument. A batch validator built from the task repository is checked against the split ids
	 * before the service call. The finally block passes the validator to processAfterInvoke on
	 * every return path.
	 */
	@ApiOperation(value = "终止流程", notes = "终止流程", extensions = {// 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> doEndProcessForeach(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType,
			@ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
		APIResult<Void> result = new APIResult<Void>();
		// Starts as null so the finally block sees null when a failure happens before
		// validationForBatch returns.
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			// Example: taskId "t1,t2" is checked as ["t1","t2"], while the service below still
			// receives the original joined string "t1,t2".
			BpmUtil.validation(validator, StringUtil.split(taskId, ","));
			// Unlike doEndProcess, no client IP is forwarded here. The arguments are the raw id
			// string, message type, end reason, current user id and false.
			bpmTaskManagerService.endProcessForeachByTaskIds(taskId, messageType, endReason,
					ContextUtil.getCurrentUser().getUserId(), false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// Runs after the returns inside the catch blocks as well as after a normal completion.
			// The validator built above is therefore handed back on each of these paths.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Same validation, error mapping and validator release as doEndProcessForeach, but it calls
	 * endProcessByTaskIds. That service also receives false, true and the client address taken
	 * from the current request.
	 */
	@ApiOperation(value = "终止流程", notes = "终止流程", extensions = {// 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> doEndProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType,
			@ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			BpmUtil.validation(validator, StringUtil.split(taskId, ","));
			// RequestUtil.getIpAddr reads the address from getRequest(), so this call needs an
			// active HTTP request on the current thread.
			bpmTaskManagerService.endProcessByTaskIds(taskId, messageType, endReason,
					ContextUtil.getCurrentUser().getUserId(), false, true, RequestUtil.getIpAddr(getRequest()));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Request-body overload of the parameter-based doEndProcessForeach. Task ids, message type and
	 * end reason come from EndProcessVo, while the validator lifecycle and exception mapping are
	 * the same.
	 */
	@ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = {// 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> doEndProcessForeach(
			@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			// The joined id string from the VO is split only for the validator. The service
			// receives it unsplit.
			BpmUtil.validation(validator, StringUtil.split(endProcessVo.getTaskIds(), ","));
			bpmTaskManagerService.endProcessForeachByTaskIds(endProcessVo.getTaskIds(), endProcessVo.getMessageType(),
					endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId(), false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Request-body overload of doEndProcess. Like the parameter version, it forwards false, true
	 * and the client IP to endProcessByTaskIds after the batch validator check.
	 */
	@ApiOperation(value = "终止流程/apply", notes = "终止流程/apply", extensions = {// 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> doEndProcess(
			@ApiParam(name = "endProcessVo", value = "终止流程值对象", required = true) @RequestBody(required = true) EndProcessVo endProcessVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForBatch(bpmTaskRepository);
			BpmUtil.validation(validator, StringUtil.split(endProcessVo.getTaskIds(), ","));
			bpmTaskManagerService.endProcessByTaskIds(endProcessVo.getTaskIds(), endProcessVo.getMessageType(),
					endProcessVo.getEndReason(), ContextUtil.getCurrentUser().getUserId(), false, true,
					RequestUtil.getIpAddr(getRequest()));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Assigns executors to tasks. Spring binds a comma-separated request value into a String
	 * array, so taskId=t1,t2 arrives as two elements. Both arrays go to BpmTask.assignee as they
	 * are, and this method builds no validator and makes no permission check of its own.
	 */
	@ApiOperation(value = "流程任务-指定执行人", notes = "流程任务-指定执行人", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> assignee(
			@ApiParam(name = "taskId", value = "taskId,多个逗号分隔", required = true) @RequestParam(name = "taskId", required = true) String[] taskIdArr,
			@ApiParam(name = "userId", value = "userId,多个逗号分隔", required = true) @RequestParam(name = "userId", required = true) String[] userIdArr) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			bpmTaskDomain.assignee(taskIdArr, userIdArr);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.assignee"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Locks a task for the current user. It loads the task to find its process instance, guards
	 * that instance with a count validator and checks the LOCK permission. The
	 * X-Authorization-bpmn-permission-ignore header is handed to that check. The task is locked
	 * only when isLock reports no holder; otherwise the response names the holder.
	 */
	@ApiOperation(value = "流程任务-锁定", notes = "流程任务-锁定", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> lock(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			// Built from the instance repository because the check below is keyed on the process
			// instance id, not the task id.
			validator = BpmUtil.validationForCount(bpmInstRepository);

			// This first read exists only to obtain the process instance id for the validator. The
			// object is replaced by the second read further down.
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			String userId = ContextUtil.getCurrentUserId();
			// 校验权限（只校验是否有锁定权限）
			BpmPermissionUtil.validatePermission(taskId, ActionType.LOCK.getKey(), userId, ignorePermission);

			// A non-blank value is the id of the user who holds the lock. A blank value means the
			// task is free and goes to the else branch.
			String lockUser = bpmTaskRepository.isLock(taskId);
			if (StringUtil.isNotBlank(lockUser)) {
				User user = null;
				// Looks up the holder so the refusal can show a readable name. If BeanUtils
				// reports the returned record as empty, the name falls back to the literal 未知.
				APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
				if (userResult.isSuccess()) {
					user = userResult.getData();
					String userName = !BeanUtils.isEmpty(user) ? user.getFullname() : "未知";
					// 任务已被 XXX 锁定，无法进行锁定！
					result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
					result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
					result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lock", userName));
					return result;
				} else {
					// When the user lookup itself fails, its state and cause are copied into this
					// result, and no message is set on this path.
					result.setState(userResult.getState());
					result.setCause(userResult.getCause());
					return result;
				}
			} else {
				// The task is read a second time between setForUpdate and removeForUpdate, so only
				// this single read runs with that repository setting. The setting lives on a
				// shared singleton repository, so the two calls must stay adjacent around the
				// read.
				this.bpmTaskRepository.setForUpdate();
				po = bpmTaskRepository.get(taskId);
				this.bpmTaskRepository.removeForUpdate();

				// The lock user is written onto the freshly read object, which is then handed to
				// BpmTask.lock.
				po.setLockUser(userId);
				bpmTaskDomain.lock(po);
			}
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.lockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Releases a task lock. For a non-super user, a non-blank id from isLockByUserId, given the
	 * task and the current user, blocks the unlock, and the refusal names that holder. Otherwise
	 * the task is re-read in the same setForUpdate/removeForUpdate bracket as in lock and passed
	 * to BpmTask.unlock. Instance validation and the finally release match lock.
	 */
	@ApiOperation(value = "流程任务-解锁", notes = "流程任务-解锁", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> unlock(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForCount(bpmInstRepository);

			BpmTaskPo po = bpmTaskRepository.get(taskId);
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			String userId = ContextUtil.getCurrentUserId();

			// For a super user the whole holder check is skipped here, and control goes straight
			// to the re-read and unlock.
			if (!ContextUtil.isSuper()) {
				String lockUser = bpmTaskRepository.isLockByUserId(taskId, userId);
				// Both success and failure of the user lookup end the request early, with the same
				// response shapes as the refusal in lock.
				if (StringUtil.isNotBlank(lockUser)) {
					User user = null;
					APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
					if (userResult.isSuccess()) {
						user = userResult.getData();
						String userName = !BeanUtils.isEmpty(user) ? user.getFullname() : "未知";
						// 任务已被 XXX 锁定，无法进行解锁！
						result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
						result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
						result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlock", userName));
						return result;
					} else {
						result.setState(userResult.getState());
						result.setCause(userResult.getCause());
						return result;
					}
				}
			}
			// Same bracketed re-read as in lock. It has to happen after the holder check so the
			// object passed to unlock reflects the task at this moment.
			this.bpmTaskRepository.setForUpdate();
			po = bpmTaskRepository.get(taskId);
			this.bpmTaskRepository.removeForUpdate();

			po.setLockUser(userId);
			bpmTaskDomain.unlock(po);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.unlockSuccess"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Suspends the process instance of one task. Unlike the action endpoints, the validator here
	 * is built from the task repository and checked against the task id itself. The SUSPEND
	 * permission check runs before the task is loaded. suspendProcInst then receives the task id
	 * and the engine instance id from getBpmnInstId.
	 */
	@ApiOperation(value = "流程任务-挂起", notes = "流程任务-挂起", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> suspendProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);

			BpmUtil.validation(validator, new String[] { taskId });
			// The permission-ignore header is handed to validatePermission, which decides how the
			// flag is applied for the SUSPEND action key.
			BpmPermissionUtil.validatePermission(taskId, ActionType.SUSPEND.getKey(), ContextUtil.getCurrentUserId(),
					ignorePermission);

			BpmTaskPo task = this.bpmTaskRepository.get(taskId);
			// An empty lookup result returns an ERROR_BPMN_TASK response with the suspendProcess
			// cause before getBpmnInstId is called. The finally block still releases the
			// validator.
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}

			this.bpmInstService.suspendProcInst(taskId, task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async twin of suspendProcess, with the same validator, permission and missing-task checks.
	 * suspendProcInstAsync receives the client IP and ContextUtil.getContextVo(), both gathered
	 * here while the request is at hand, plus the task id, engine instance id and false.
	 */
	@ApiOperation(value = "流程任务-挂起", notes = "流程任务-挂起", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> suspendProcessAsync(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);

			BpmUtil.validation(validator, new String[] { taskId });
			BpmPermissionUtil.validatePermission(taskId, ActionType.SUSPEND.getKey(), ContextUtil.getCurrentUserId(),
					ignorePermission);

			BpmTaskPo task = this.bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspendProcess"));
				return result;
			}

			bpmInstService.suspendProcInstAsync(RequestUtil.getIpAddr(getRequest()), ContextUtil.getContextVo(), taskId,
					task.getBpmnInstId(), false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Resumes the process instance of one task. It uses the same task-keyed validator and
	 * missing-task check as suspendProcess, with the recoverProcess cause when the task is
	 * missing. recoverProcInst then receives the task id and the engine instance id.
	 */
	@ApiOperation(value = "流程任务-恢复", notes = "流程任务-恢复", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> recoverProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);

			BpmUtil.validation(validator, new String[] { taskId });
			if (ignorePermission) {
				BpmPermissionUtil.taskOperationVerify(taskId, ActionType.RECOVER.getKey(), ContextUtil.getCurrentUserId());
			}

			BpmTaskPo task = this.bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
				return result;
			}

			// getBpmnInstId, not getProcInstId, is what the recover service receives. The same
			// field is used by the suspend endpoints.
			this.bpmInstService.recoverProcInst(taskId, task.getBpmnInstId());
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async counterpart of recoverProcess. It has the same validator and missing-task handling,
	 * and recoverProcInstAsync receives the client IP, the context object, the task id, the engine
	 * instance id and false.
	 */
	@ApiOperation(value = "流程任务-恢复", notes = "流程任务-恢复", extensions = {// 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> recoverProcessAsync(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			validator = BpmUtil.validationForCount(bpmTaskRepository);

			BpmUtil.validation(validator, new String[] { taskId });
			if (ignorePermission) {
				BpmPermissionUtil.taskOperationVerify(taskId, ActionType.RECOVER.getKey(), ContextUtil.getCurrentUserId());
			}

			BpmTaskPo task = this.bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(I18nUtil.getMessage("state." + StateEnum.ERROR_BPMN_TASK.getCode()));
				result.setCause(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recoverProcess"));
				return result;
			}

			bpmInstService.recoverProcInstAsync(RequestUtil.getIpAddr(getRequest()), ContextUtil.getContextVo(), taskId,
					task.getBpmnInstId(), false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Suspends the instances behind several tasks by passing the comma-joined taskIds string
	 * unchanged to batchSuspendProcInst, with true and the client IP. No validator is built, so
	 * there is no finally block, and every exception maps to ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "流程任务-批量挂起", notes = "流程任务-批量挂起", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> batchSuspendProcess(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			if (ignorePermission) {
				BpmPermissionUtil.taskListOperationVerification(taskIds, ActionType.SUSPEND.getKey(),
						ContextUtil.getCurrentUserId());
			}

			bpmInstService.batchSuspendProcInst(taskIds, true, RequestUtil.getIpAddr(getRequest()));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Async batch suspend. The client IP and ContextUtil.getContextVo() are collected here and
	 * passed with the joined ids and false. There is no validator, and failures thrown
	 * synchronously map to ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "流程任务-批量挂起", notes = "流程任务-批量挂起", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> batchSuspendProcessAsync(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			if (ignorePermission) {
				BpmPermissionUtil.taskListOperationVerification(taskIds, ActionType.SUSPEND.getKey(),
						ContextUtil.getCurrentUserId());
			}

			bpmInstService.batchSuspendProcInstAsync(RequestUtil.getIpAddr(getRequest()), ContextUtil.getContextVo(),
					taskIds, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Batch recover through batchRecoverProcInst, with the joined ids, true and the client IP. It
	 * has the same structure as batchSuspendProcess and uses the recover success message.
	 */
	@ApiOperation(value = "流程任务-批量恢复", notes = "流程任务-批量恢复", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> batchRecoverProcess(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			if (ignorePermission) {
				BpmPermissionUtil.taskListOperationVerification(taskIds, ActionType.RECOVER.getKey(),
						ContextUtil.getCurrentUserId());
			}

			bpmInstService.batchRecoverProcInst(taskIds, true, RequestUtil.getIpAddr(getRequest()));
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Async batch recover. batchRecoverProcInstAsync receives the client IP, the context object,
	 * the joined ids and false. There is no validator and no finally block.
	 */
	@ApiOperation(value = "流程任务-批量恢复", notes = "流程任务-批量恢复", extensions = { // 提交代码变量扩展（必要）
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) }, hidden = true)
	@Signature
	public APIResult<Void> batchRecoverProcessAsync(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			if (ignorePermission) {
				BpmPermissionUtil.taskListOperationVerification(taskIds, ActionType.RECOVER.getKey(),
						ContextUtil.getCurrentUserId());
			}

			bpmInstService.batchRecoverProcInstAsync(RequestUtil.getIpAddr(getRequest()), ContextUtil.getContextVo(),
					taskIds, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Approves several tasks in one call. BpmTaskUtil.getCmd builds a single command with the
	 * single-task slot null and the comma-joined ids filled in, and permission ignoring is fixed
	 * to false. The distinct process instances of those tasks are collected and validated together
	 * before finishTasks runs the command.
	 */
	@ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> agreeBatch(
			@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			// getCmd takes its arguments by position. The nulls and literals fill slots this
			// action does not use, so a change to the getCmd parameter order has to be mirrored in
			// every call in this class.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, agreeBatchVo.getTaskIds(),
					agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(),
					agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(),
					agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),
					agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData(), false,
					agreeBatchVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			// Built only after getCmd succeeds. A failure while building the command leaves the
			// validator null for the finally block.
			validator = BpmUtil.validationForCount(bpmInstRepository);

			// Example: ids "t1,t2,t3", where t1 and t2 belong to instance A and t3 to B, give
			// insts = {A, B}. Entries BeanUtils treats as empty are skipped, and the set collapses
			// duplicates, so each instance is validated once.
			List<BpmTaskPo> pos = bpmTaskRepository.findByIds(Lists.newArrayList(cmd.getTaskIds().split(",")));
			Set<String> insts = Sets.newHashSet();
			for (BpmTaskPo po : pos) {
				if (BeanUtils.isNotEmpty(po)) {
					insts.add(po.getProcInstId());
				}
			}
			// The set is copied into a String array for the validator. HashSet iteration order is
			// unspecified, so the order of instance ids in this array is arbitrary.
			BpmUtil.validation(validator, Lists.newArrayList(insts.iterator()).toArray(new String[0]));

			// The whole batch goes to finishTasks as one command, with true as its second
			// argument.
			bpmTaskActionService.finishTasks(cmd, true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async batch approve. The command is built exactly as in agreeBatch, but no instance set is
	 * gathered and no validator is built. finishTasksAsync receives ContextUtil.getContextVo(),
	 * the command and false. Only the generic ERROR_BPMN_TASK mapping exists, and the success text
	 * uses the submit key.
	 */
	@ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	@Override
	public APIResult<Void> agreeBatchAsync(
			@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, agreeBatchVo.getTaskIds(),
					agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(),
					agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(),
					agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),
					agreeBatchVo.getVariableMap(), agreeBatchVo.getIsSaveBusinessData(), false,
					agreeBatchVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTasksAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Approves one task. The command carries the body's opinion, form data, node users, version,
	 * direct-handler sign, destination, variables and signature, and the permission-ignore header
	 * passes straight into getCmd. The task is loaded to find its process instance, that instance
	 * is validated, and finishTask runs the command synchronously.
	 */
	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> agree(
			@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), agreeVo.getTaskId(), null, agreeVo.getActionName(),
					null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null,
					agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(),
					agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData(), ignorePermission, agreeVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);

			// This read is used only for getProcInstId. If get returns null, the dereference
			// throws and the generic catch reports ERROR_BPMN_TASK.
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			// Runs after instance validation. The typed exceptions caught below come from this
			// call or from getCmd.
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.agree", ""));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			// Example: if the NO_TASK text contains one %s, the task id from the body is put in
			// its place. String.format returns a text without a placeholder unchanged and ignores
			// the extra argument.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), agreeVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return result;
	}

	/**
	 * Async approve. The command matches agree, except that permission ignoring is fixed to false.
	 * It is handed to finishTaskAsync with the context object and false, and no instance
	 * validation is done here.
	 */
	@ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> agreeAsync(
			@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), agreeVo.getTaskId(), null, agreeVo.getActionName(),
					null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null,
					agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(),
					agreeVo.getVariableMap(), agreeVo.getIsSaveBusinessData(), false, agreeVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Saves a task. The action name is NodeStatus.SAVE's key and the version slot is 0. Opinion,
	 * node users, destination and signature are left null, so the body's data, variable map and
	 * save-business-data flag are the only user inputs. Validation and exception mapping follow
	 * agree, and the success text uses the saveAction key.
	 */
	@ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> save(
			@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			// The permission-ignore header is the only non-body argument besides the request.
			// Every other slot is null, 0 or taken from saveVo.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(),
					null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(),
					saveVo.getIsSaveBusinessData(), ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);

			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.saveAction"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return result;
	}

	/**
	 * Async save. It uses the same command as save with permission ignoring false, and the command
	 * goes to finishTaskAsync without instance validation.
	 */
	@ApiOperation(value = "流程动作-异步保存", notes = "流程动作-异步保存", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> saveAsync(
			@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(),
					null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap(),
					saveVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Revokes through a finishTask command built from the action name, opinion, back-hand mode,
	 * destination, variables and save flag. Form data and node users are left null, version is 0
	 * and permission ignoring is false. The instance validator and exception mapping are as in
	 * agree.
	 */
	@ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> revoke(
			@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), revokeVo.getTaskId(), null, revokeVo.getActionName(),
					null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(),
					revokeVo.getDestination(), revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async revoke. The command is handed to finishTaskAsync with the context object, and the
	 * submit key reports only that the call returned.
	 */
	@ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> revokeAsync(
			@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), revokeVo.getTaskId(), null, revokeVo.getActionName(),
					null, revokeVo.getOpinion(), null, null, null, null, 0, null, null, revokeVo.getDestination(),
					revokeVo.getVariableMap(), revokeVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Opposes a task with the same argument set as agree, including node users, signature and the
	 * permission-ignore header. Validation and the typed exception mapping are identical.
	 */
	@ApiOperation(value = "流程动作-反对", notes = "流程动作-反对", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> oppose(
			@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), opposeVo.getTaskId(), null, opposeVo.getActionName(),
					null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null,
					opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(),
					opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData(), ignorePermission, opposeVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async oppose. The command uses the agree-style arguments with permission ignoring false and
	 * goes through finishTaskAsync without a validator.
	 */
	@ApiOperation(value = "流程动作-异步反对", notes = "流程动作-异步反对", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> opposeAsync(
			@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), opposeVo.getTaskId(), null, opposeVo.getActionName(),
					null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null,
					opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(),
					opposeVo.getVariableMap(), opposeVo.getIsSaveBusinessData(), false, opposeVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Batch oppose. Command building, distinct-instance collection and validation, finishTasks
	 * with true, and the complete message are the same as in agreeBatch. Only the VO type read
	 * differs.
	 */
	@ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> opposeBatch(
			@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, opposeBatchVo.getTaskIds(),
					opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(),
					opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(),
					opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(),
					opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData(), false,
					opposeBatchVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);

			// Same collection as in agreeBatch: empty lookups are skipped and repeated instances
			// collapse in the set, so three tasks spread over two instances yield two ids to
			// validate.
			List<BpmTaskPo> pos = bpmTaskRepository.findByIds(Lists.newArrayList(cmd.getTaskIds().split(",")));
			Set<String> insts = Sets.newHashSet();
			for (BpmTaskPo po : pos) {
				if (BeanUtils.isNotEmpty(po)) {
					insts.add(po.getProcInstId());
				}
			}
			BpmUtil.validation(validator, Lists.newArrayList(insts.iterator()).toArray(new String[0]));

			bpmTaskActionService.finishTasks(cmd, true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async batch oppose. The command is built as in opposeBatch and handed to finishTasksAsync
	 * with the context object and false, and no instance set is validated.
	 */
	@ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> opposeBatchAsync(
			@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, opposeBatchVo.getTaskIds(),
					opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(),
					opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(),
					opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(),
					opposeBatchVo.getVariableMap(), opposeBatchVo.getIsSaveBusinessData(), false,
					opposeBatchVo.getSignature());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}

			bpmTaskActionService.finishTasksAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Abstains on a task. The arguments are like agree without a signature, and permission
	 * ignoring is false because this endpoint takes no permission header. Instance validation and
	 * exception mapping are as in agree.
	 */
	@ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> abandon(
			@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), abandonVo.getTaskId(), null,
					abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(),
					abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(),
					null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData(),
					false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async abstain. The command is identical to abandon and goes to finishTaskAsync without a
	 * validator.
	 */
	@ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> abandonAsync(
			@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), abandonVo.getTaskId(), null,
					abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(),
					abandonVo.getNodeUsers(), null, null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(),
					null, abandonVo.getDestination(), abandonVo.getVariableMap(), abandonVo.getIsSaveBusinessData(),
					false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Triggers a process from a task. The command carries the action name and alias, form data,
	 * the trigger multi-instance setting and trigger users, with version 0 and no opinion. No
	 * validator is built and there is no finally block, so every failure, typed or not, maps to
	 * ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> trigger(
			@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), triggerVo.getTaskId(), null,
					triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null,
					triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null,
					triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData(), false,
					null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			// Called without a preceding instance check, unlike agree or reject.
			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Async trigger. The command is the same as in trigger, handed to finishTaskAsync with the
	 * context object and false.
	 */
	@ApiOperation(value = "流程动作-异步触发流程", notes = "流程动作-异步触发流程", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> triggerAsync(
			@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), triggerVo.getTaskId(), null,
					triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null,
					triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null,
					triggerVo.getDestination(), triggerVo.getVariableMap(), triggerVo.getIsSaveBusinessData(), false,
					null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Rejects a task according to the body's back-hand mode and destination. The command carries
	 * opinion, form data, version and variables, but no node users or signature, and honours the
	 * permission-ignore header. The task's instance is validated before finishTask.
	 */
	@ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> reject(
			@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectVo.getTaskId(), null, rejectVo.getActionName(),
					null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null,
					rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(),
					rejectVo.getIsSaveBusinessData(), ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async reject. It builds the same command with permission ignoring false and hands it to
	 * finishTaskAsync.
	 */
	@ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectAsync(
			@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectVo.getTaskId(), null, rejectVo.getActionName(),
					null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null, rejectVo.getVersion(), null,
					rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap(),
					rejectVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Rejects to the process starter. If validationBetweenParallelOrInclusiveGateway throws for
	 * the task id, the action stops before getCmd runs and before a validator exists. After that
	 * call, the flow is the same as in reject, reading BpmActionRejectStarterVo.
	 */
	@ApiOperation(value = "流程动作-驳回发起人", notes = "流程动作-驳回发起人", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToStarter(
			@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			// Runs first of all the steps. A failure here reaches the finally block with the
			// validator still null.
			BpmUtil.validationBetweenParallelOrInclusiveGateway(rejectStarterVo.getTaskId());

			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectStarterVo.getTaskId(), null,
					rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null,
					null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(),
					rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(),
					rejectStarterVo.getIsSaveBusinessData(), ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async reject-to-starter. The command is built from the starter VO with permission ignoring
	 * false and handed to finishTaskAsync.
	 */
	@ApiOperation(value = "流程动作-异步驳回发起人", notes = "流程动作-异步驳回发起人", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToStarterAsync(
			@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectStarterVo.getTaskId(), null,
					rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null,
					null, null, rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(),
					rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap(),
					rejectStarterVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Rejects to the previous step. The argument set and the synchronous flow are those of reject,
	 * read from BpmActionRejectPreviousVo, with the permission-ignore header passed into getCmd.
	 */
	@ApiOperation(value = "流程动作-驳回上一步", notes = "流程动作-驳回上一步", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToPrevious(
			@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectPreviousVo.getTaskId(), null,
					rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(),
					null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(),
					rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(),
					rejectPreviousVo.getIsSaveBusinessData(), ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete"));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async reject-to-previous. It builds the same command with permission ignoring false, and
	 * finishTaskAsync receives the context object and false.
	 */
	@ApiOperation(value = "流程动作-异步驳回上一步", notes = "流程动作-异步驳回上一步", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> rejectToPreviousAsync(
			@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true) BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), rejectPreviousVo.getTaskId(), null,
					rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(),
					null, null, null, rejectPreviousVo.getVersion(), null, rejectPreviousVo.getBackHandMode(),
					rejectPreviousVo.getDestination(), rejectPreviousVo.getVariableMap(),
					rejectPreviousVo.getIsSaveBusinessData(), false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Ends the process through the task-action path rather than BpmTaskManagerService. The end
	 * reason goes into the opinion slot and the save-business-data flag is false. The message type
	 * travels as the transit variable messageType. Validation, exception mapping and the NO_TASK
	 * text formatted with the task id follow agree.
	 */
	@ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcess(
			@ApiParam(name = "doEndVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndVo doEndVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), doEndVo.getTaskId(), null, doEndVo.getActionName(),
					null, doEndVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false,
					ignorePermission, null);
			// Attached after getCmd returns, so the key messageType is on the command before
			// finishTask receives it.
			cmd.addTransitVars("messageType", doEndVo.getMessageType());

			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess", ""));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			// The body's task id is inserted into the NO_TASK text, as in agree.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), doEndVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Batch end through finishTasks. One command is built for the comma-joined ids, with the end
	 * reason as opinion and permission ignoring false. The same distinct-instance validation as
	 * agreeBatch runs before the call.
	 */
	@ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcessBatch(
			@ApiParam(name = "doEndBatchVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndBatchVo doEndBatchVo) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, doEndBatchVo.getTaskIds(),
					doEndBatchVo.getActionName(), null, doEndBatchVo.getEndReason(), null, null, null, null, 0, null,
					null, null, null, false, false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);

			// Each instance is validated once, however many of its tasks appear in getTaskIds();
			// for example "t1,t2" on one instance gives a one-element array.
			List<BpmTaskPo> pos = bpmTaskRepository.findByIds(Lists.newArrayList(cmd.getTaskIds().split(",")));
			Set<String> insts = Sets.newHashSet();
			for (BpmTaskPo po : pos) {
				if (BeanUtils.isNotEmpty(po)) {
					insts.add(po.getProcInstId());
				}
			}
			BpmUtil.validation(validator, Lists.newArrayList(insts.iterator()).toArray(new String[0]));

			bpmTaskActionService.finishTasks(cmd, true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.doEndProcess", ""));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Async single end. The end reason goes into the opinion slot as in the synchronous version,
	 * and the command goes to finishTaskAsync without instance validation.
	 */
	@ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcessAsync(
			@ApiParam(name = "doEndVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndVo doEndVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), doEndVo.getTaskId(), null, doEndVo.getActionName(),
					null, doEndVo.getEndReason(), null, null, null, null, 0, null, null, null, null, false, false,
					null);

			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Async batch end. The command carries the joined ids and the end reason and is handed to
	 * finishTasksAsync with the context object and false.
	 */
	@ApiOperation(value = "流程动作-终止", notes = "流程动作-终止", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> doEndProcessBatchAsync(
			@ApiParam(name = "doEndBatchVo", value = "终止动作参数对象", required = true) @RequestBody(required = true) BpmActionDoEndBatchVo doEndBatchVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), null, doEndBatchVo.getTaskIds(),
					doEndBatchVo.getActionName(), null, doEndBatchVo.getEndReason(), null, null, null, null, 0, null,
					null, null, null, false, false, null);

			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}

			bpmTaskActionService.finishTasksAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Transfers a task. The command holds only the task id, action name and permission-ignore
	 * flag. The transfer details travel in the transit variable taskChange_, holding the body's
	 * TaskChangePo, which is added before finishTask receives the command.
	 */
	@ApiOperation(value = "流程动作-转办", notes = "流程动作-转办", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> delegate(
			@ApiParam(name = "delegateVo", value = "转办动作参数对象", required = true) @RequestBody(required = true) BpmActionDelegateVo delegateVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), delegateVo.getTaskId(), null,
					delegateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false,
					ignorePermission, null);
			// Attached right after getCmd, before the instance validator is built, so the command
			// is complete by the time finishTask runs.
			cmd.addTransitVars("taskChange_", delegateVo.getTaskChangePo());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete", ""));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			// As in agree, the NO_TASK text is formatted with the body's task id.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), delegateVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return result;
	}

	/**
	 * Async transfer. It attaches the same taskChange_ variable and hands the command to
	 * finishTaskAsync with the context object.
	 */
	@ApiOperation(value = "流程动作-转办", notes = "流程动作-转办", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> delegateAsync(
			@ApiParam(name = "delegateVo", value = "转办动作参数对象", required = true) @RequestBody(required = true) BpmActionDelegateVo delegateVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), delegateVo.getTaskId(), null,
					delegateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false,
					false, null);
			cmd.addTransitVars("taskChange_", delegateVo.getTaskChangePo());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Circulates a task. After the command is built, BpmCirculateUtil checks the task's circulate
	 * button and combines the chosen org ids and user ids into one id list. That list and the
	 * message types are attached as transit variables before the instance is validated and
	 * finishTask runs.
	 */
	@ApiOperation(value = "流程动作-传阅", notes = "流程动作-传阅", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> circulate(
			@ApiParam(name = "delegateVo", value = "传阅动作参数对象", required = true) @RequestBody(required = true) BpmActionCirculateVo circulateVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), circulateVo.getTaskId(), null,
					circulateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false,
					ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// Runs before the validator is built, so if the button check throws, the finally block
			// receives null.
			BpmCirculateUtil.checkCirculateButton(circulateVo.getTaskId());
			// Org ids and user ids come in as separate fields and are merged here into the single
			// list stored under taskCirculateUsers_.
			List<String> notifyEmployeeIds = BpmCirculateUtil.conversionNotifyEmployeeIds(circulateVo.getOrgIds(),
					circulateVo.getUserIds());
			cmd.addTransitVars("taskCirculateUsers_", notifyEmployeeIds);
			cmd.addTransitVars("taskCirculateMessageType_", circulateVo.getMsgTypes());
			validator = BpmUtil.validationForCount(bpmInstRepository);
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			BpmUtil.validation(validator, new String[] { po.getProcInstId() });

			bpmTaskActionService.finishTask(cmd);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.complete", ""));
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),
					StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),
					StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),
					StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			// The body's task id fills the NO_TASK text, as in agree.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(),
					String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), circulateVo.getTaskId()), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),
					StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return result;
	}

	/**
	 * Async circulate. It performs the same button check and builds the same recipient list before
	 * finishTaskAsync. Permission ignoring is fixed to false, and there is no validator.
	 */
	@ApiOperation(value = "流程动作-传阅", notes = "流程动作-传阅", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> circulateAsync(BpmActionCirculateVo circulateVo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository,
					bpmInstService, bpmDefineReader, getRequest(), circulateVo.getTaskId(), null,
					circulateVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false,
					false, null);
			// The check runs after getCmd, so an error from building the command is reported
			// before the button is looked at.
			BpmCirculateUtil.checkCirculateButton(circulateVo.getTaskId());
			List<String> notifyEmployeeIds = BpmCirculateUtil.conversionNotifyEmployeeIds(circulateVo.getOrgIds(),
					circulateVo.getUserIds());
			cmd.addTransitVars("taskCirculateUsers_", notifyEmployeeIds);
			cmd.addTransitVars("taskCirculateMessageType_", circulateVo.getMsgTypes());
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}

			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Recomputes executors for the task ids in the JSON array body through
	 * BpmTask.automaticallyUpdateExecutors. The list is passed on as received, and any exception
	 * maps to ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "更新执行人", notes = "更新执行人", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> updateExecutor(
			@ApiParam(name = "taskIds", value = "任务ID集合", required = true) @RequestBody(required = true) List<String> taskIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskDomain.automaticallyUpdateExecutors(taskIds);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.updateExecutor"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
}
