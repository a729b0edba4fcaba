// Stand-in for the BPM engine's task-action core: what each action on a task does to the task and its instance.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.vo.BpmTaskChangeVo;

/**
 * Runs one action on one task in one transaction, if not suspended (but to recover), locked by another user or refused
 * to the user; also adds signers. Custom actions are refused for now.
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
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	private BpmDefineRepository bpmDefineRepository;
	private BpmProcInstServiceImpl bpmProcInstService;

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

	@Autowired
	public void setBpmTrigerFlowRepository(BpmTrigerFlowRepository bpmTrigerFlowRepository) {
		this.bpmTrigerFlowRepository = bpmTrigerFlowRepository;
	}

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setBpmProcInstService(BpmProcInstServiceImpl bpmProcInstService) {
		this.bpmProcInstService = bpmProcInstService;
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
		if (!cmd.isIgnorePermission() && !ActionType.REVOKE.equals(action)) {
			BpmPermissionUtil.taskOperationVerify(task.getId(), action.getKey(), userId);
		}
		cmd.setInstId(inst.getId());
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		BpmnContextUtil.setLastTaskCmd(inst.getId(), cmd);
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
				// A converging parallel gateway in BPMN waits until every incoming branch is done.
				// This stub checks only for open tasks of the same node, so each branch that leads
				// into such a join enters the targets on its own.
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
			case REVOKE:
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
				runtime.setState(inst, task, ProcInstStatus.STATUS_RUNNING, ProcInstStatus.STATUS_SUSPEND);
				break;
			case RECOVER:
				runtime.setState(inst, task, ProcInstStatus.STATUS_SUSPEND, ProcInstStatus.STATUS_RUNNING);
				break;
			case TRIGGER:
				trigger(cmd, inst, node, task, userId);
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
			BpmPermissionUtil.taskOperationVerify(taskId, ActionType.END.getKey(), userId);
		}
		endByHand(inst, task, userId, endReason, ActionType.END);
	}

	/** Gives each new user a task of the node (in the task's batch); the node goes on once all are handled. */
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
			runtime.createTask(inst, node, Collections.singletonList(userId), pending.getBatch());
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

	private void endByHand(BpmInstPo inst, BpmTaskPo task, String userId, String opinion, ActionType action) {
		String status = ActionType.ABANDON.equals(action) ? NodeStatus.ABANDON.getKey() : NodeStatus.MANUAL_END.getKey();
		runtime.closeTask(inst, task, status, userId, opinion);
		runtime.endInstance(inst, ProcInstStatus.STATUS_MANUAL_END, action.getKey(), NodeStatus.MANUAL_END);
	}

	/**
	 * Sends the flow back to the destination, the previous user node or the first ones, each for its last handler; a revoke
	 * is the previous handler's.
	 */
	private void reject(IbpsTaskFinishCmd cmd, ActionType action, BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, BpmTaskPo task,
			String userId) {
		boolean toStart = ActionType.REJECT_TO_START.equals(action);
		List<String> before = new ArrayList<String>();
		runtime.userNodesBefore(node).forEach(previous -> before.add(previous.getNodeId()));
		BpmApprovalPo last = lastDone(inst, before);
		if (ActionType.REVOKE.equals(action) && !cmd.isIgnorePermission() && !ContextUtil.isSuper() && (last == null || !last.getAuditor().equals(userId))) {
			throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
		}
		List<EngineNodeDefine> targets;
		if (toStart) {
			targets = runtime.targetsAfter(define.getStartEvent());
		} else if (StringUtil.isNotBlank(cmd.getDestination())) {
			targets = runtime.targets(define, node, cmd.getDestination());
		} else {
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
			BpmApprovalPo handled = lastDone(inst, Collections.singletonList(target.getNodeId()));
			runtime.createTask(inst, target, handled == null ? null : Collections.singletonList(handled.getAuditor()), null);
		}
	}

	/** Starts the process of each trigger flow of the node for the alias (blank: all), once per trigger user when multi-instance. */
	private void trigger(IbpsTaskFinishCmd cmd, BpmInstPo inst, EngineNodeDefine node, BpmTaskPo task, String userId) {
		List<String> keys = new ArrayList<String>();
		for (BpmTrigerFlowPo flow : bpmTrigerFlowRepository.findByDefIdAndNodeId(inst.getProcDefId(), task.getNodeId())) {
			if (StringUtil.isBlank(cmd.getActionAlias()) || cmd.getActionAlias().equals(flow.getAction())) {
				keys.add(flow.getTrigerFlowKey());
			}
		}
		if (keys.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getCode(), StateEnum.ERROR_BPMN_INST_TRIGGER_PROCESS_NOT_CONFIGURED.getText());
		}
		List<String> users = EngineRuntime.split(cmd.getTriggerUsers());
		List<List<String>> groups = new ArrayList<List<String>>();
		if (Boolean.parseBoolean(cmd.getTriggerMultiInstance()) && !users.isEmpty()) {
			users.forEach(user -> groups.add(Collections.singletonList(user)));
		} else {
			groups.add(users);
		}
		for (String key : keys) {
			BpmDefinePo define = bpmDefineRepository.getByDefKey(key);
			for (List<String> group : groups) {
				Map<String, List<String>> nodeUsers = new HashMap<String, List<String>>();
				if (define != null && !group.isEmpty()) {
					runtime.targetsAfter(runtime.requireDefine(define.getId()).getStartEvent()).forEach(first -> nodeUsers.put(first.getNodeId(), group));
				}
				IbpsProcInstCmd start = new IbpsProcInstCmd();
				start.setActionName(ActionType.START.getKey());
				start.setFlowKey(key);
				start.setBusData(cmd.getBusData());
				start.setNodeUsers(JacksonUtil.toJson(nodeUsers));
				bpmProcInstService.startProcInst(start);
			}
		}
		runtime.recordDone(inst, node, task.getId(), ActionType.TRIGGER.getKey(), userId, null, "Triggered " + String.join(",", keys));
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
