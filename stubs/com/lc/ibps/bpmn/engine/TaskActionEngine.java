// Stand-in for the BPM engine's task-action core: what each action on a task does to the task and its instance.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.vo.BpmTaskChangeVo;

/**
 * Runs one action on one task in one transaction, if not suspended (but to recover), locked by another user or refused
 * to the user; also adds signers. Revoke, trigger and custom actions are refused for now.
 */
@Component
public class TaskActionEngine implements SignService {

	/** Transit variables: the delegation (a BpmTaskChangeVo, or its map from JSON), the users circulated to. */
	private static final String VAR_TASK_CHANGE = "taskChange_";
	private static final String VAR_CIRCULATE_USERS = "taskCirculateUsers_";

	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private EngineRuntime runtime;
	private BpmFormServiceImpl bpmFormService;
	private BpmIdentityServiceImpl bpmIdentityService;

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskAssignRepository(BpmTaskAssignRepository bpmTaskAssignRepository) {
		this.bpmTaskAssignRepository = bpmTaskAssignRepository;
	}

	@Autowired
	public void setBpmApprovalRepository(BpmApprovalRepository bpmApprovalRepository) {
		this.bpmApprovalRepository = bpmApprovalRepository;
	}

	@Autowired
	public void setRuntime(EngineRuntime runtime) {
		this.runtime = runtime;
	}

	@Autowired
	public void setBpmFormService(BpmFormServiceImpl bpmFormService) {
		this.bpmFormService = bpmFormService;
	}

	@Autowired
	public void setBpmIdentityService(BpmIdentityServiceImpl bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	/** Runs the command's action on its task. */
	@Transactional(rollbackFor = Exception.class)
	public void finish(IbpsTaskFinishCmd cmd) {
		ActionType action = ActionType.fromKey(cmd.getActionName());
		if (action == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "Unknown action [" + cmd.getActionName() + "]");
		}
		BpmTaskPo task = requireTask(cmd.getTaskId());
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		String userId = ContextUtil.getCurrentUserId();
		if (ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus()) && !ActionType.RECOVER.equals(action)) {
			throw new SuspendException(StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
		String lockUser = bpmTaskRepository.isLock(task.getId());
		if (StringUtil.isNotBlank(lockUser) && !lockUser.equals(userId)) {
			throw new LockedTaskException(StateEnum.ERROR_BPMN_LOCKED_TASK.getText());
		}
		if (!cmd.isIgnorePermission()) {
			checkPermission(action, inst, task, userId);
		}
		cmd.setInstId(inst.getId());
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		try {
			EngineProcDefine define = runtime.requireDefine(inst.getProcDefId());
			EngineNodeDefine node = runtime.requireNode(define, task.getNodeId());
			if (cmd.isSaveBusinessData() && StringUtil.isNotBlank(cmd.getBusData()) && StringUtil.isNotBlank(inst.getFormKey())) {
				String bizKey = bpmFormService.save(inst.getFormKey(), inst.getBizKey(), cmd.getBusData());
				if (!bizKey.equals(inst.getBizKey())) {
					inst.setBizKey(bizKey);
					bpmInstRepository.update(inst);
				}
			}
			runtime.setVariables(inst.getId(), cmd.getVariables());
			switch (action) {
			case AGREE:
			case OPPOSE:
				runtime.closeTask(inst, task, action.getKey(), userId, cmd.getOpinion());
				if (bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId()).isEmpty()) {
					runtime.enter(inst, runtime.targets(define, node, cmd.getDestination()), cmd.getNodeUsers(), action.getKey());
				}
				break;
			case END:
			case ABANDON:
				endByHand(inst, task, userId, cmd.getOpinion(), action);
				break;
			case SAVE:
				BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(task.getId());
				if (pending != null && cmd.getOpinion() != null) {
					pending.setOpinion(cmd.getOpinion());
					bpmApprovalRepository.update(pending);
				}
				break;
			case REJECT:
			case REJECT_TO_PREVIOUS:
			case REJECT_TO_START:
				reject(cmd, action, inst, define, node, task, userId);
				break;
			case DELEGATE:
				delegate(cmd, inst, task, userId);
				break;
			case CIRCULATE:
				List<String> users = EngineRuntime.split(StringUtils.join((Collection<?>) cmd.getTransitVar(VAR_CIRCULATE_USERS), ","));
				if (users.isEmpty()) {
					throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "A circulation names the users it goes to");
				}
				runtime.recordDone(inst, node, task.getId(), ActionType.CIRCULATE.getKey(), userId, String.join(",", users),
						"Circulated to " + bpmIdentityService.names(users));
				break;
			case SUSPEND:
				runtime.setState(inst, ProcInstStatus.STATUS_RUNNING, ProcInstStatus.STATUS_SUSPEND);
				break;
			case RECOVER:
				runtime.setState(inst, ProcInstStatus.STATUS_SUSPEND, ProcInstStatus.STATUS_RUNNING);
				break;
			default:
				throw unsupported(action);
			}
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
	}

	/** Ends the process of a task by hand (the manager's end). */
	@Transactional(rollbackFor = Exception.class)
	public void endProcessByTask(String taskId, String endReason, String userId, boolean ignorePermission) {
		BpmTaskPo task = requireTask(taskId);
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		if (!ignorePermission) {
			checkPermission(ActionType.END, inst, task, userId);
		}
		endByHand(inst, task, userId, endReason, ActionType.END);
	}

	/** Gives each new user a task of the node (child of the task, in its batch); the node goes on once all are handled. */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public ResultMessage addSignTask(User curUser, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			return new ResultMessage(ResultMessage.FAILURE, "The task " + taskId + " does not exist or has been handled");
		}
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		if (!ProcInstStatus.STATUS_RUNNING.getKey().equals(inst.getStatus())) {
			return new ResultMessage(ResultMessage.FAILURE, "The instance is " + inst.getStatus() + "; signers are added to running instances only");
		}
		if (!isSuper && (curUser == null || !runtime.holds(task, curUser.getUserId()))) {
			return new ResultMessage(ResultMessage.FAILURE, "Only a handler of the task may add signers to it");
		}
		List<String> added = EngineRuntime.split(String.join(",", userIds));
		for (BpmTaskPo open : bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId())) {
			added.removeAll(runtime.holders(open));
		}
		if (added.isEmpty()) {
			return new ResultMessage(ResultMessage.FAILURE, "The users handle the node already (or none was given)");
		}
		BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (StringUtil.isBlank(pending.getBatch())) {
			pending.setBatch(UniqueIdUtil.getId());
			bpmApprovalRepository.update(pending);
		}
		EngineNodeDefine node = runtime.requireNode(runtime.requireDefine(inst.getProcDefId()), task.getNodeId());
		for (String userId : added) {
			runtime.createTask(inst, node, Collections.singletonList(userId), task.getId(), pending.getBatch());
		}
		return new ResultMessage(ResultMessage.SUCCESS, "Signers added: " + String.join(",", added));
	}

	/** The refusal of an action the engine does not handle (yet). */
	protected BaseException unsupported(ActionType action) {
		return new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The engine does not handle the action [" + action.getKey() + "] on tasks");
	}

	private BpmTaskPo requireTask(String taskId) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		return task;
	}

	/** Super users and holders may act; the starter also may end, suspend or recover. */
	private void checkPermission(ActionType action, BpmInstPo inst, BpmTaskPo task, String userId) {
		boolean starterMay = ActionType.END.equals(action) || ActionType.SUSPEND.equals(action) || ActionType.RECOVER.equals(action);
		if (!ContextUtil.isSuper() && !runtime.holds(task, userId) && !(starterMay && StringUtil.isNotBlank(userId) && userId.equals(inst.getCreateBy()))) {
			throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
		}
	}

	private void endByHand(BpmInstPo inst, BpmTaskPo task, String userId, String opinion, ActionType action) {
		String status = ActionType.ABANDON.equals(action) ? NodeStatus.ABANDON.getKey() : NodeStatus.MANUAL_END.getKey();
		runtime.closeTask(inst, task, status, userId, opinion);
		runtime.endInstance(inst, ProcInstStatus.STATUS_MANUAL_END, action.getKey(), NodeStatus.MANUAL_END);
	}

	/** Sends the flow back to the destination, the previous user node or the first ones, each for its last handler. */
	private void reject(IbpsTaskFinishCmd cmd, ActionType action, BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, BpmTaskPo task,
			String userId) {
		boolean toStart = ActionType.REJECT_TO_START.equals(action);
		List<EngineNodeDefine> targets;
		if (toStart) {
			targets = runtime.targetsAfter(define.getStartEvent());
		} else if (StringUtil.isNotBlank(cmd.getDestination())) {
			targets = runtime.targets(define, node, cmd.getDestination());
		} else {
			List<String> before = new ArrayList<String>();
			runtime.userNodesBefore(node).forEach(previous -> before.add(previous.getNodeId()));
			BpmApprovalPo last = lastDone(inst, before);
			targets = new ArrayList<EngineNodeDefine>();
			if (last != null) {
				targets.add(define.getNode(last.getNodeId()));
			}
		}
		targets.removeIf(target -> !NodeType.USER_TASK.equals(target.getType()));
		if (targets.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The node [" + node.getName() + "] has no user node to go back to");
		}
		runtime.closeTask(inst, task, action.getKey(), userId, cmd.getOpinion());
		List<BpmTaskPo> others = toStart ? bpmTaskRepository.findByInstId(inst.getId()) : bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId());
		for (BpmTaskPo other : others) {
			runtime.closeTask(inst, other, action.getKey(), null, null);
		}
		for (EngineNodeDefine target : targets) {
			BpmApprovalPo last = lastDone(inst, Collections.singletonList(target.getNodeId()));
			runtime.createTask(inst, target, last == null ? null : Collections.singletonList(last.getAuditor()), null, null);
		}
	}

	private BpmApprovalPo lastDone(BpmInstPo inst, Collection<String> nodeIds) {
		BpmApprovalPo last = null;
		for (BpmApprovalPo approval : bpmApprovalRepository.findByInstId(inst.getId())) {
			if (nodeIds.contains(approval.getNodeId()) && approval.getCompleteTime() != null && StringUtil.isNotBlank(approval.getAuditor())) {
				last = approval;
			}
		}
		return last;
	}

	/** Hands the task to the user of the transit variable; its owner stays. */
	private void delegate(IbpsTaskFinishCmd cmd, BpmInstPo inst, BpmTaskPo task, String userId) {
		BpmTaskChangeVo change = JacksonUtil.getDTO(JacksonUtil.toJson(cmd.getTransitVar(VAR_TASK_CHANGE)), BpmTaskChangeVo.class);
		if (change == null || StringUtil.isBlank(change.getExecutorId())) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "A delegation names the user the task goes to");
		}
		runtime.completeApproval(inst, task, NodeStatus.DELEGATE.getKey(), userId, change.getComment());
		if (StringUtil.isBlank(task.getOwnerId())) {
			task.setOwnerId(userId);
		}
		task.setExecutor(change.getExecutorId());
		task.setStatus(EngineRuntime.TASK_STATUS_DELEGATE);
		bpmTaskRepository.update(task);
		bpmTaskAssignRepository.deleteByTaskIds(task.getId());
		BpmApprovalPo pending = runtime.newApproval(inst, task.getNodeId(), task.getName(), task.getId(), BpmApprovalPo.STATUS_PENDING);
		pending.setQualifiedExecutor(change.getExecutorId());
		bpmApprovalRepository.create(pending);
	}
}
