/*
 * Exposes suspend and recover actions on process tasks as signed API operations, each in single,
 * single-async, batch and batch-async forms. Every operation builds an IbpsTaskFinishCmd through
 * BpmTaskUtil.getCmd from the injected define, form, task and instance services plus the current
 * request, then hands it to BpmTaskActionService. The synchronous forms first take a count
 * validator over BpmInstRepository, resolve the process instances that own the task or tasks, and
 * validate them before finishing; the validator is released in finally. Most failures come back as
 * StateEnum codes inside the APIResult, but the two single-task async forms have no catch clause
 * and let exceptions propagate.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskCmd2Service;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.vo.BpmActionRecoverBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionRecoverVo;
import com.lc.ibps.bpmn.vo.BpmActionSuspendBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionSuspendVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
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
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskCmd2Provider extends GenericProvider implements IBpmTaskCmd2Service {
	private static final Logger logger = LoggerFactory.getLogger(BpmTaskCmd2Provider.class);
	// Set by the @Autowired setters below; this repository feeds getCmd and is also used directly
	// to load task rows whose process instance ids are validated.
	private BpmTaskRepository bpmTaskRepository;
	// Passed only to BpmTaskUtil.getCmd.
	private BpmProcInstService bpmInstService;
	private BpmFormService bpmFormService;
	private IBpmDefineReader bpmDefineReader;
	private BpmDefineService bpmDefineService;
	// Runs the built command, synchronously through finishTask/finishTasks or asynchronously
	// through finishTaskAsync/finishTasksAsync.
	private BpmTaskActionService bpmTaskActionService;
	// Used only to create the count validator in the synchronous operations.
	private BpmInstRepository bpmInstRepository;

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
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

	// Suspends one task synchronously: build command, validate the owning instance, finish the
	// task, and map each known exception type to its own StateEnum code.
	@ApiOperation(value = "流程动作-挂起", notes = "流程动作-挂起", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> suspend(
			@ApiParam(name = "suspendVo", value = "挂起动作参数对象", required = true) @RequestBody(required = true) BpmActionSuspendVo suspendVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		// Declared outside try so finally can reach it; it stays null when getCmd throws before
		// validationForCount assigns it.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Single-task form: taskId is set and the taskIds slot is null; the action applied is
			// whatever actionName the caller sent. The ignorePermission header (default false) is
			// forwarded as the second-to-last argument.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), suspendVo.getTaskId(), null, suspendVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// 校验任务所属的流程实例
			validator = BpmUtil.validationForCount(bpmInstRepository);
			// The task row is loaded only to learn its process instance id for validation.
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			// Validation runs before finishTask, so if it throws, the action is never applied and
			// the exception falls into the catch chain below.
			BpmUtil.validation(validator, po.getProcInstId());
			bpmTaskActionService.finishTask(cmd);
			// Success message uses the suspend key with a single empty-string argument.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend", new Object[] { "" }));
		} catch (LockedTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
			return result;
		} catch (SuspendException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
			return result;
		} catch (PermissionException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
			return result;
		} catch (NoTaskException ex) {
			// The NoTaskException text is a format string filled with the requested id, so a
			// missing task "t1" yields that text with "t1" in its placeholder.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), suspendVo.getTaskId()), ex);
			return result;
		} catch (HandlingTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		// Reached only on success, because every catch block returns early.
		return result;
	}

	// Queues the same single-task command for asynchronous execution without instance validation;
	// the result reports submission, not completion.
	@ApiOperation(value = "流程动作-挂起-异步", notes = "流程动作-挂起-异步", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> suspendAsync(
			@ApiParam(name = "suspendVo", value = "挂起动作参数对象", required = true) @RequestBody(required = true) BpmActionSuspendVo suspendVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		// Never assigned in this method, so finally always receives null.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), suspendVo.getTaskId(), null, suspendVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// The current context is captured here and passed along so the asynchronous work
			// carries the caller's context.
			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			// Uses the submit message key rather than suspend, since the action has only been
			// queued.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit", new Object[] { "" }));
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	// Suspends many tasks synchronously, validating every distinct owning instance before
	// finishing them all.
	@ApiOperation(value = "流程动作-批量挂起", notes = "流程动作-批量挂起", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> suspendBatch(
			@ApiParam(name = "suspendBatchVo", value = "批量挂起动作参数对象", required = true) @RequestBody(required = true) BpmActionSuspendBatchVo suspendBatchVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Batch form: taskId slot is null and taskIds carries a comma-separated id string;
			// false is passed for ignorePermission whatever the header says.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, suspendBatchVo.getTaskIds(), suspendBatchVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			// The id string is split on commas, e.g. "a,b,c" becomes [a, b, c], and all rows are
			// fetched in one call.
			List<BpmTaskPo> pos = bpmTaskRepository.findByIds(Lists.newArrayList(cmd.getTaskIds().split(",")));
			// A set removes duplicate instance ids: tasks a and b in instance P1 and c in P2 give
			// {P1, P2}, so each instance is validated once.
			Set<String> insts = Sets.newHashSet();
			for (BpmTaskPo po : pos) {
				// Empty entries returned by findByIds are skipped so only found tasks contribute
				// instance ids.
				if (BeanUtils.isNotEmpty(po))
					insts.add(po.getProcInstId());
			}
			// The set is copied into an array to match the validation call's array parameter; its
			// order is whatever the HashSet yields.
			BpmUtil.validation(validator, Lists.newArrayList(insts.iterator()).toArray(new String[0]));
			// All tasks in the command are finished in one call, with true as the second argument.
			bpmTaskActionService.finishTasks(cmd, true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.suspend", new Object[] { "" }));
		} catch (LockedTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
			return result;
		} catch (SuspendException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
			return result;
		} catch (PermissionException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
			return result;
		} catch (NoTaskException ex) {
			// Unlike the single form, the NoTaskException text is not formatted, since no single
			// id identifies the missing task.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
			return result;
		} catch (HandlingTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	// Queues a batch command asynchronously without instance validation; only the generic
	// Exception is caught.
	@ApiOperation(value = "流程动作-批量挂起-异步", notes = "流程动作-批量挂起-异步", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> suspendBatchAsync(
			@ApiParam(name = "suspendBatchVo", value = "批量挂起动作参数对象", required = true) @RequestBody(required = true) BpmActionSuspendBatchVo suspendBatchVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// As in the synchronous batch, ignorePermission is passed as false.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, suspendBatchVo.getTaskIds(), suspendBatchVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			// Context captured for the asynchronous batch; third argument false.
			bpmTaskActionService.finishTasksAsync(ContextUtil.getContextVo(), cmd, false);
			// Submit message key without arguments, unlike the single async form, which passes one
			// empty argument.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	// Recovers one task synchronously; apart from the success message key, the flow matches
	// suspend, and the effect depends on actionName in the command.
	@ApiOperation(value = "流程动作-恢复", notes = "流程动作-恢复", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> recover(
			@ApiParam(name = "recoverVo", value = "恢复动作参数对象", required = true) @RequestBody(required = true) BpmActionRecoverVo recoverVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Single-task command with the header's ignorePermission forwarded.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), recoverVo.getTaskId(), null, recoverVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// 校验任务所属的流程实例
			validator = BpmUtil.validationForCount(bpmInstRepository);
			// Loaded only to find the owning process instance for validation.
			BpmTaskPo po = bpmTaskRepository.get(cmd.getTaskId());
			// Validation precedes finishTask, so a rejected instance leaves the task untouched.
			BpmUtil.validation(validator, po.getProcInstId());
			bpmTaskActionService.finishTask(cmd);
			// Success message uses the recover key with one empty argument.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover", new Object[] { "" }));
		} catch (LockedTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
			return result;
		} catch (SuspendException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
			return result;
		} catch (PermissionException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
			return result;
		} catch (NoTaskException ex) {
			// Formats the missing-task text with the requested task id.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), recoverVo.getTaskId()), ex);
			return result;
		} catch (HandlingTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		// Reached only when no exception occurred.
		return result;
	}

	// Queues a single recover command asynchronously, with no validation and no catch clause, so
	// exceptions reach the caller.
	@ApiOperation(value = "流程动作-恢复-异步", notes = "流程动作-恢复-异步", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> recoverAsync(
			@ApiParam(name = "recoverVo", value = "恢复动作参数对象", required = true) @RequestBody(required = true) BpmActionRecoverVo recoverVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), recoverVo.getTaskId(), null, recoverVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, ignorePermission, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskId());
			}
			// Same asynchronous hand-off as suspendAsync, carrying the captured context.
			bpmTaskActionService.finishTaskAsync(ContextUtil.getContextVo(), cmd, false);
			// Reports submission with the submit key, not recovery.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit", new Object[] { "" }));
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	// Recovers many tasks synchronously after validating each distinct owning instance.
	@ApiOperation(value = "流程动作-批量恢复", notes = "流程动作-批量恢复", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> recoverBatch(
			@ApiParam(name = "recoverBatchVo", value = "批量恢复动作参数对象", required = true) @RequestBody(required = true) BpmActionRecoverBatchVo recoverBatchVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			// Batch command with ignorePermission fixed to false.
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, recoverBatchVo.getTaskIds(), recoverBatchVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			validator = BpmUtil.validationForCount(bpmInstRepository);
			// Comma-split ids fetched together; entries not found are skipped below.
			List<BpmTaskPo> pos = bpmTaskRepository.findByIds(Lists.newArrayList(cmd.getTaskIds().split(",")));
			// Deduplicates instance ids so several tasks in one instance yield one validation
			// entry.
			Set<String> insts = Sets.newHashSet();
			for (BpmTaskPo po : pos) {
				if (BeanUtils.isNotEmpty(po))
					insts.add(po.getProcInstId());
			}
			// Validates the collected instance ids before any task is finished.
			BpmUtil.validation(validator, Lists.newArrayList(insts.iterator()).toArray(new String[0]));
			// Finishes all tasks in one call, mirroring suspendBatch.
			bpmTaskActionService.finishTasks(cmd, true);
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.recover", new Object[] { "" }));
		} catch (LockedTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), ex);
			return result;
		} catch (SuspendException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), ex);
			return result;
		} catch (PermissionException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), ex);
			return result;
		} catch (NoTaskException ex) {
			// Unformatted missing-task text, because the batch has no single task id.
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), ex);
			return result;
		} catch (HandlingTaskException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), ex);
			return result;
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// Releases the validator on every exit path.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	// Queues a batch recover asynchronously; only the generic Exception is mapped, and no instance
	// validation occurs.
	@ApiOperation(value = "流程动作-批量恢复-异步", notes = "流程动作-批量恢复-异步", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Signature
	public APIResult<Void> recoverBatchAsync(
			@ApiParam(name = "recoverBatchVo", value = "批量恢复动作参数对象", required = true) @RequestBody(required = true) BpmActionRecoverBatchVo recoverBatchVo,
			@RequestHeader(name = "X-Authorization-bpmn-permission-ignore", required = false, defaultValue = "false") Boolean ignorePermission) {
		APIResult<Void> result = new APIResult<>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = BpmTaskUtil.getCmd(bpmDefineService, bpmFormService, bpmTaskRepository, bpmInstService, bpmDefineReader, getRequest(), null, recoverBatchVo.getTaskIds(), recoverBatchVo.getActionName(), null, null, null, null, null, null, 0, null, null, null, null, false, false, null);
			if (logger.isDebugEnabled()) {
				logger.debug("complete:{}", cmd.getTaskIds());
			}
			// Captured context and false are passed exactly as in suspendBatchAsync.
			bpmTaskActionService.finishTasksAsync(ContextUtil.getContextVo(), cmd, false);
			// Submit key without arguments, signalling queued rather than completed recovery.
			result.setMessage(I18nUtil.getMessage("com.lc.ibps.bpmn.provider.BpmTaskProvider.submit"));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		} finally {
			// Validator is never assigned here, so this always receives null.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}
}
