// Stand-in for the BPM engine's task-action core: what each action on a task does to the task and its instance.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * Runs one action on one task, in one transaction. Before any action: the task must exist (else
 * {@link NoTaskException}), its instance must not be suspended (else {@link SuspendException}; recovering excepted),
 * it must not be locked by another user ({@link LockedTaskException}), and unless the command skips the check the
 * current user must hold it (its executor, or a candidate of a task nobody took), or be a super user, or, to end,
 * suspend or recover, the starter ({@link PermissionException}). The command's business data is saved when it says so,
 * its variables go to the runtime variables, and it is registered in {@link BpmnContextUtil} while the action runs.
 * <p>
 * The actions (the command's action name, an {@link ActionType} key):
 * <ul>
 * <li>agree, oppose: the task is done (its approval row completed with the action and opinion); when no other task of
 * its node is open, the flow goes on to the command's destination or along the outgoing flows: user nodes get their
 * tasks (users chosen by the command's node users, else the node's), an end event ends the instance, which moves to
 * the history;</li>
 * <li>end, abandon: the task is done and the instance ends by hand (its other open tasks closed);</li>
 * <li>save: the business data is saved and the opinion kept on the open approval row; the task stays;</li>
 * <li>reject, reject_to_previous: the open tasks of the node are closed and the flow goes back to the destination, or
 * to the user node before it that was handled last, for the user who handled it;</li>
 * <li>reject_to_start: all open tasks are closed and the flow goes back to the first user nodes, for the users who
 * handled them (the starter);</li>
 * <li>delegate: the task goes to the user of the transit variable {@code taskChange_}; the owner stays;</li>
 * <li>circulate: the users of the transit variable {@code taskCirculateUsers_} are recorded as circulated to; the task
 * stays;</li>
 * <li>suspend, recover: the instance and its tasks are suspended or recovered.</li>
 * </ul>
 * Revoke, trigger and custom actions are refused for now ({@link #unsupported(ActionType)}).
 */
@Component
public class TaskActionEngine {

	private static final Logger LOGGER = LoggerFactory.getLogger(TaskActionEngine.class);

	/** Transit variable of a delegation: the new executor (a BpmTaskChangeVo, or its map after a round trip in JSON). */
	public static final String VAR_TASK_CHANGE = "taskChange_";
	/** Transit variables of a circulation: the user ids, and the message types. */
	public static final String VAR_CIRCULATE_USERS = "taskCirculateUsers_";
	public static final String VAR_CIRCULATE_MESSAGE_TYPE = "taskCirculateMessageType_";
	/** Transit variable of an end: the message types to tell the users with. */
	public static final String VAR_MESSAGE_TYPE = "messageType";

	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private EngineRuntime runtime;
	private EngineBusinessData businessData;
	private ProcVariableStore procVariableStore;
	private EngineUsers engineUsers;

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
	public void setBusinessData(EngineBusinessData businessData) {
		this.businessData = businessData;
	}

	@Autowired
	public void setProcVariableStore(ProcVariableStore procVariableStore) {
		this.procVariableStore = procVariableStore;
	}

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	/** Runs the command's action on its task. */
	@Transactional(rollbackFor = Exception.class)
	public void finish(IbpsTaskFinishCmd cmd) {
		ActionType action = ActionType.fromKey(cmd.getActionName());
		if (action == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "Unknown action [" + cmd.getActionName() + "]");
		}
		BpmTaskPo task = requireTask(cmd.getTaskId());
		BpmInstPo inst = requireInst(task);
		String userId = engineUsers.currentId();
		checkState(action, inst, task);
		checkLock(task, userId);
		if (!cmd.isIgnorePermission()) {
			checkPermission(action, inst, task, userId);
		}
		cmd.setInstId(inst.getId());
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		try {
			EngineProcDefine define = runtime.requireDefine(inst.getProcDefId());
			EngineNodeDefine node = runtime.requireNode(define, task.getNodeId());
			if (cmd.isSaveBusinessData() && StringUtil.isNotBlank(cmd.getBusData()) && StringUtil.isNotBlank(inst.getFormKey())) {
				String bizKey = businessData.save(inst.getFormKey(), inst.getBizKey(), cmd.getBusData());
				if (!bizKey.equals(inst.getBizKey())) {
					inst.setBizKey(bizKey);
					bpmInstRepository.update(inst);
				}
			}
			procVariableStore.setVariables(inst.getId(), cmd.getVariables());
			switch (action) {
			case AGREE:
			case OPPOSE:
				complete(cmd, action, inst, define, node, task, userId);
				break;
			case END:
				endByHand(inst, task, userId, cmd.getOpinion(), ActionType.END.getKey());
				break;
			case ABANDON:
				endByHand(inst, task, userId, cmd.getOpinion(), ActionType.ABANDON.getKey());
				break;
			case SAVE:
				save(task, cmd.getOpinion());
				break;
			case REJECT:
			case REJECT_TO_PREVIOUS:
				rejectToPrevious(cmd, action, inst, define, node, task, userId);
				break;
			case REJECT_TO_START:
				rejectToStart(cmd, inst, define, task, userId);
				break;
			case DELEGATE:
				delegate(cmd, inst, task, userId);
				break;
			case CIRCULATE:
				circulate(cmd, inst, task, userId);
				break;
			case SUSPEND:
				runtime.suspend(inst);
				break;
			case RECOVER:
				runtime.recover(inst);
				break;
			default:
				throw unsupported(action);
			}
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
	}

	/**
	 * Ends the process of a task by hand for a user (the manager's end): the task is recorded ended with the reason,
	 * the instance's other open tasks closed, and the instance moves to the history.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void endProcessByTask(String taskId, String endReason, String userId, boolean ignorePermission) {
		BpmTaskPo task = requireTask(taskId);
		BpmInstPo inst = requireInst(task);
		if (!ignorePermission) {
			boolean allowed = ContextUtil.isSuper() && StringUtil.isNotBlank(userId) && userId.equals(ContextUtil.getCurrentUserId());
			if (!allowed && !runtime.holds(task, userId) && !(StringUtil.isNotBlank(userId) && userId.equals(inst.getCreateBy()))) {
				throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
			}
		}
		endByHand(inst, task, userId, endReason, ActionType.END.getKey());
	}

	/** The refusal of an action the engine does not handle (yet). */
	protected BaseException unsupported(ActionType action) {
		return new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The engine does not handle the action [" + action.getKey() + "] on tasks");
	}

	private BpmTaskPo requireTask(String taskId) {
		BpmTaskPo task = StringUtil.isBlank(taskId) ? null : bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		return task;
	}

	private BpmInstPo requireInst(BpmTaskPo task) {
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		if (inst == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), task.getId()));
		}
		return inst;
	}

	private void checkState(ActionType action, BpmInstPo inst, BpmTaskPo task) {
		boolean suspended = ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus())
				|| Integer.valueOf(BpmTaskPo.SUSPEND_STATE_SUSPENDED).equals(task.getSuspendState());
		if (suspended && !ActionType.RECOVER.equals(action)) {
			throw new SuspendException(StateEnum.ERROR_BPMN_SUSPEND_TASK.getText());
		}
	}

	private void checkLock(BpmTaskPo task, String userId) {
		String lockUser = bpmTaskRepository.isLock(task.getId());
		if (StringUtil.isNotBlank(lockUser) && !lockUser.equals(userId)) {
			throw new LockedTaskException(StateEnum.ERROR_BPMN_LOCKED_TASK.getText());
		}
	}

	private void checkPermission(ActionType action, BpmInstPo inst, BpmTaskPo task, String userId) {
		if (ContextUtil.isSuper() || runtime.holds(task, userId)) {
			return;
		}
		boolean starterMay = ActionType.END.equals(action) || ActionType.SUSPEND.equals(action) || ActionType.RECOVER.equals(action);
		if (starterMay && StringUtil.isNotBlank(userId) && userId.equals(inst.getCreateBy())) {
			return;
		}
		throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
	}

	private void complete(IbpsTaskFinishCmd cmd, ActionType action, BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, BpmTaskPo task,
			String userId) {
		runtime.completeApproval(inst, task, action.getKey(), userId, cmd.getOpinion());
		runtime.removeTask(task);
		if (!bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId()).isEmpty()) {
			// Other users of the node (added signers) still have to handle it.
			return;
		}
		List<EngineNodeDefine> targets;
		if (StringUtil.isNotBlank(cmd.getDestination())) {
			targets = new ArrayList<EngineNodeDefine>();
			targets.add(runtime.requireNode(define, cmd.getDestination()));
		} else {
			targets = runtime.targetsAfter(node);
		}
		runtime.enter(inst, define, targets, runtime.parseNodeUsers(cmd.getNodeUsers()), action.getKey());
	}

	private void endByHand(BpmInstPo inst, BpmTaskPo task, String userId, String opinion, String resultType) {
		String status = ActionType.ABANDON.getKey().equals(resultType) ? NodeStatus.ABANDON.getKey() : NodeStatus.MANUAL_END.getKey();
		runtime.completeApproval(inst, task, status, userId, opinion);
		runtime.removeTask(task);
		runtime.endInstance(inst, ProcInstStatus.STATUS_MANUAL_END, resultType, NodeStatus.MANUAL_END);
	}

	private void save(BpmTaskPo task, String opinion) {
		BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (pending != null && opinion != null) {
			pending.setOpinion(opinion);
			bpmApprovalRepository.update(pending);
		}
	}

	private void rejectToPrevious(IbpsTaskFinishCmd cmd, ActionType action, BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, BpmTaskPo task,
			String userId) {
		EngineNodeDefine target;
		if (StringUtil.isNotBlank(cmd.getDestination())) {
			target = runtime.requireNode(define, cmd.getDestination());
		} else {
			target = lastHandled(inst, runtime.userNodesBefore(node));
		}
		if (target == null || !NodeType.USER_TASK.equals(target.getType())) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The node [" + node.getName() + "] has no previous user node to go back to");
		}
		String status = ActionType.REJECT.equals(action) ? NodeStatus.REJECT.getKey() : NodeStatus.REJECT_TO_PREVIOUS.getKey();
		runtime.completeApproval(inst, task, status, userId, cmd.getOpinion());
		runtime.removeTask(task);
		for (BpmTaskPo other : bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId())) {
			closeTask(inst, other, status);
		}
		sendBack(inst, define, target);
	}

	private void rejectToStart(IbpsTaskFinishCmd cmd, BpmInstPo inst, EngineProcDefine define, BpmTaskPo task, String userId) {
		EngineNodeDefine start = define.getStartEvent();
		List<EngineNodeDefine> firstNodes = new ArrayList<EngineNodeDefine>();
		for (EngineNodeDefine target : runtime.targetsAfter(start)) {
			if (NodeType.USER_TASK.equals(target.getType())) {
				firstNodes.add(target);
			}
		}
		if (firstNodes.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The process has no first user node to go back to");
		}
		runtime.completeApproval(inst, task, NodeStatus.REJECT_TO_START.getKey(), userId, cmd.getOpinion());
		runtime.removeTask(task);
		for (BpmTaskPo other : bpmTaskRepository.findByInstId(inst.getId())) {
			closeTask(inst, other, NodeStatus.REJECT_TO_START.getKey());
		}
		for (EngineNodeDefine first : firstNodes) {
			sendBack(inst, define, first);
		}
	}

	/** Creates the task of a node gone back to, for the user who handled it last (else the node's users). */
	private void sendBack(BpmInstPo inst, EngineProcDefine define, EngineNodeDefine target) {
		String lastAuditor = null;
		for (BpmApprovalPo approval : bpmApprovalRepository.findByInstIdAndNodeId(inst.getId(), target.getNodeId())) {
			if (StringUtil.isNotBlank(approval.getAuditor()) && !BpmApprovalPo.STATUS_PENDING.equals(approval.getStatus())) {
				lastAuditor = approval.getAuditor();
			}
		}
		List<String> users = new ArrayList<String>();
		if (lastAuditor != null) {
			users.add(lastAuditor);
		}
		runtime.createTask(inst, define, target, users);
	}

	/** The node of the list handled last in the instance, or null when none was handled. */
	private EngineNodeDefine lastHandled(BpmInstPo inst, List<EngineNodeDefine> candidates) {
		EngineNodeDefine last = null;
		Date lastTime = null;
		for (BpmApprovalPo approval : bpmApprovalRepository.findByInstId(inst.getId())) {
			if (approval.getCompleteTime() == null) {
				continue;
			}
			for (EngineNodeDefine candidate : candidates) {
				if (candidate.getNodeId().equals(approval.getNodeId()) && (lastTime == null || !approval.getCompleteTime().before(lastTime))) {
					last = candidate;
					lastTime = approval.getCompleteTime();
				}
			}
		}
		return last;
	}

	/** Closes another open task (not handled by anyone) with the status of what closed it. */
	private void closeTask(BpmInstPo inst, BpmTaskPo task, String status) {
		BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (pending != null) {
			Date now = new Date();
			pending.setStatus(status);
			pending.setCompleteTime(now);
			pending.setDurMs(pending.getCreateTime() == null ? null : now.getTime() - pending.getCreateTime().getTime());
			bpmApprovalRepository.update(pending);
		}
		runtime.removeTask(task);
	}

	private void delegate(IbpsTaskFinishCmd cmd, BpmInstPo inst, BpmTaskPo task, String userId) {
		Object change = cmd.getTransitVar(VAR_TASK_CHANGE);
		String executorId = property(change, "executorId");
		if (StringUtil.isBlank(executorId)) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "A delegation names the user the task goes to");
		}
		runtime.completeApproval(inst, task, NodeStatus.DELEGATE.getKey(), userId, property(change, "comment"));
		if (StringUtil.isBlank(task.getOwnerId())) {
			task.setOwnerId(StringUtil.isNotBlank(task.getExecutor()) ? task.getExecutor() : userId);
		}
		task.setExecutor(executorId);
		task.setStatus(EngineRuntime.TASK_STATUS_DELEGATE);
		bpmTaskRepository.update(task);
		bpmTaskAssignRepository.deleteByTaskIds(task.getId());
		BpmApprovalPo pending = runtime.newApproval(inst, task.getNodeId(), task.getName(), task.getId(), BpmApprovalPo.STATUS_PENDING, new Date());
		pending.setQualifiedExecutor(executorId);
		bpmApprovalRepository.create(pending);
	}

	private void circulate(IbpsTaskFinishCmd cmd, BpmInstPo inst, BpmTaskPo task, String userId) {
		List<String> users = new ArrayList<String>();
		Object value = cmd.getTransitVar(VAR_CIRCULATE_USERS);
		if (value instanceof Collection) {
			for (Object user : (Collection<?>) value) {
				if (user != null && StringUtil.isNotBlank(user.toString()) && !users.contains(user.toString())) {
					users.add(user.toString());
				}
			}
		} else if (value != null) {
			for (String user : value.toString().split(",")) {
				if (StringUtil.isNotBlank(user) && !users.contains(user.trim())) {
					users.add(user.trim());
				}
			}
		}
		if (users.isEmpty()) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "A circulation names the users it goes to");
		}
		Date now = new Date();
		BpmApprovalPo record = runtime.newApproval(inst, task.getNodeId(), task.getName(), task.getId(), ActionType.CIRCULATE.getKey(), now);
		record.setAuditor(userId);
		record.setAuditorName(engineUsers.name(userId));
		record.setQualifiedExecutor(String.join(",", users));
		record.setOpinion("Circulated to " + engineUsers.names(users));
		record.setCompleteTime(now);
		record.setDurMs(0L);
		bpmApprovalRepository.create(record);
		LOGGER.info("Instance {}: task {} circulated to {} (message types {})", inst.getId(), task.getId(), users, cmd.getTransitVar(VAR_CIRCULATE_MESSAGE_TYPE));
	}

	/** A property of a bean or of a map (a transit variable read back from JSON), as text; null when absent. */
	private static String property(Object source, String name) {
		if (source == null) {
			return null;
		}
		if (source instanceof Map) {
			Object value = ((Map<?, ?>) source).get(name);
			return value == null ? null : value.toString();
		}
		try {
			java.beans.PropertyDescriptor pd = org.springframework.beans.BeanUtils.getPropertyDescriptor(source.getClass(), name);
			Object value = pd == null || pd.getReadMethod() == null ? null : pd.getReadMethod().invoke(source);
			return value == null ? null : value.toString();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
