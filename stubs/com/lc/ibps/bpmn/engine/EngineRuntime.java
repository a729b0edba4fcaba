// Stand-in for the BPM engine's runtime core: moving instances through their nodes over this service's tables.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * What the start and the task actions share: the nodes a flow leads to, the tasks (with their candidates and pending
 * approval rows) of the user nodes entered, the approval rows of what was done, and the end of an instance, which
 * moves it to the history. Callers run these inside their transaction.
 * <p>
 * Flows carry no conditions here: from a node the flow goes on along every outgoing flow, through parallel and
 * inclusive gateways along all of theirs, through an exclusive gateway along its first one.
 */
@Component
public class EngineRuntime {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineRuntime.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The state of a task row as the engine writes it. */
	public static final String TASK_STATUS_NORMAL = "normal";
	public static final String TASK_STATUS_DELEGATE = "delegate";

	private BpmDefineReaderImpl bpmDefineReader;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private BpmTask bpmTaskDomain;
	private BpmInstHis bpmInstHisDomain;
	private ProcVariableStore procVariableStore;
	private EngineUsers engineUsers;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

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
	public void setBpmTaskDomain(BpmTask bpmTaskDomain) {
		this.bpmTaskDomain = bpmTaskDomain;
	}

	@Autowired
	public void setBpmInstHisDomain(BpmInstHis bpmInstHisDomain) {
		this.bpmInstHisDomain = bpmInstHisDomain;
	}

	@Autowired
	public void setProcVariableStore(ProcVariableStore procVariableStore) {
		this.procVariableStore = procVariableStore;
	}

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	/** The parsed definition; a BaseException when there is none with that id. */
	public EngineProcDefine requireDefine(String defId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defId), defId);
		}
		return define;
	}

	/** The node of the definition; a BaseException when the definition has no node with that id. */
	public EngineNodeDefine requireNode(EngineProcDefine define, String nodeId) {
		EngineNodeDefine node = define.getNode(nodeId);
		if (node == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The process " + define.getProcDefineKey() + " has no node [" + nodeId + "]");
		}
		return node;
	}

	/** The user nodes and end events the outgoing flows of the node lead to, through gateways, each once. */
	public List<EngineNodeDefine> targetsAfter(EngineNodeDefine node) {
		Set<EngineNodeDefine> targets = new LinkedHashSet<EngineNodeDefine>();
		walk(node.getOutgoingNodeList(), targets, new LinkedHashSet<String>());
		return new ArrayList<EngineNodeDefine>(targets);
	}

	private void walk(List<IBpmNodeDefine> nodes, Set<EngineNodeDefine> targets, Set<String> gatewaysSeen) {
		for (IBpmNodeDefine next : nodes) {
			EngineNodeDefine node = (EngineNodeDefine) next;
			NodeType type = node.getType();
			if (NodeType.USER_TASK.equals(type) || NodeType.END.equals(type)) {
				targets.add(node);
			} else if (isGateway(type) && gatewaysSeen.add(node.getNodeId())) {
				List<IBpmNodeDefine> out = node.getOutgoingNodeList();
				if (NodeType.EXCLUSIVE_GATEWAY.equals(type) && out.size() > 1) {
					out = out.subList(0, 1);
				}
				walk(out, targets, gatewaysSeen);
			}
		}
	}

	/** The user nodes whose flows lead to the node, back through gateways, each once. */
	public List<EngineNodeDefine> userNodesBefore(EngineNodeDefine node) {
		Set<EngineNodeDefine> sources = new LinkedHashSet<EngineNodeDefine>();
		walkBack(node.getIncomingNodeList(), sources, new LinkedHashSet<String>());
		return new ArrayList<EngineNodeDefine>(sources);
	}

	private void walkBack(List<IBpmNodeDefine> nodes, Set<EngineNodeDefine> sources, Set<String> gatewaysSeen) {
		for (IBpmNodeDefine previous : nodes) {
			EngineNodeDefine node = (EngineNodeDefine) previous;
			if (NodeType.USER_TASK.equals(node.getType())) {
				sources.add(node);
			} else if (isGateway(node.getType()) && gatewaysSeen.add(node.getNodeId())) {
				walkBack(node.getIncomingNodeList(), sources, gatewaysSeen);
			}
		}
	}

	private static boolean isGateway(NodeType type) {
		return NodeType.EXCLUSIVE_GATEWAY.equals(type) || NodeType.PARALLEL_GATEWAY.equals(type) || NodeType.INCLUSIVE_GATEWAY.equals(type);
	}

	/**
	 * Enters the target nodes: each user node gets its task, an end event ends the instance once it has no open task
	 * left. {@code nodeUsers} (node id to user ids) chooses the users of a node instead of its definition. Answers
	 * whether the instance ended.
	 */
	public boolean enter(BpmInstPo inst, EngineProcDefine define, List<EngineNodeDefine> targets, Map<String, List<String>> nodeUsers, String resultType) {
		boolean endReached = false;
		for (EngineNodeDefine target : targets) {
			if (NodeType.END.equals(target.getType())) {
				endReached = true;
			} else if (NodeType.USER_TASK.equals(target.getType())) {
				createTask(inst, define, target, nodeUsers == null ? null : nodeUsers.get(target.getNodeId()));
			}
		}
		if (endReached && bpmTaskRepository.findByInstId(inst.getId()).isEmpty()) {
			endInstance(inst, ProcInstStatus.STATUS_END, resultType, NodeStatus.END);
			return true;
		}
		return false;
	}

	/**
	 * Creates the task of a user node with its pending approval row. Its users are the chosen ones when given (one
	 * user handles it, several are candidates), else the node's assignee ({@code ${starter}}: the instance's creator),
	 * else the node's candidate users.
	 */
	public BpmTaskPo createTask(BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, List<String> chosenUsers) {
		String executor = null;
		List<String> candidates = new ArrayList<String>();
		if (chosenUsers != null && !chosenUsers.isEmpty()) {
			if (chosenUsers.size() == 1) {
				executor = chosenUsers.get(0);
			} else {
				candidates.addAll(chosenUsers);
			}
		} else if (StringUtil.isNotBlank(node.getAssignee())) {
			List<String> ids = BpmIdentityServiceImpl.nodeUserIds(node, inst.getCreateBy());
			executor = ids.isEmpty() ? null : ids.get(0);
		} else {
			candidates.addAll(node.getCandidateUsers());
		}
		if (executor == null && candidates.isEmpty()) {
			LOGGER.warn("Instance {}: nobody handles node {}; its task waits for a super user", inst.getId(), node.getNodeId());
		}
		return createTask(inst, define, node, executor, candidates, null, null);
	}

	/** Creates a task at the node for an executor and/or candidates, with its pending approval row (of a batch, when given). */
	public BpmTaskPo createTask(BpmInstPo inst, EngineProcDefine define, EngineNodeDefine node, String executor, Collection<String> candidates,
			String parentTaskId, String batch) {
		Date now = new Date();
		BpmTaskPo task = new BpmTaskPo();
		task.setId(UniqueIdUtil.getId());
		task.setBpmnTaskId(task.getId());
		task.setName(node.getName());
		task.setNodeId(node.getNodeId());
		task.setProcInstId(inst.getId());
		task.setProcDefId(inst.getProcDefId());
		task.setProcDefKey(inst.getProcDefKey());
		task.setProcDefName(inst.getProcDefName());
		task.setSubject(inst.getSubject());
		task.setBpmnDefId(inst.getBpmnDefId());
		task.setBpmnInstId(inst.getBpmnInstId());
		task.setParentId(parentTaskId);
		task.setOwnerId(StringUtil.isBlank(executor) ? null : executor);
		task.setExecutor(StringUtil.isBlank(executor) ? null : executor);
		task.setStatus(TASK_STATUS_NORMAL);
		task.setCreateTime(now);
		task.setSuspendState(ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus()) ? BpmTaskPo.SUSPEND_STATE_SUSPENDED
				: BpmTaskPo.SUSPEND_STATE_ACTIVE);
		task.setTenantId(inst.getTenantId());
		bpmTaskRepository.create(task);
		List<String> users = new ArrayList<String>();
		if (StringUtil.isNotBlank(executor)) {
			users.add(executor);
		} else if (candidates != null) {
			bpmTaskDomain.addCandidates(task, candidates);
			users.addAll(candidates);
		}
		BpmApprovalPo pending = newApproval(inst, node.getNodeId(), node.getName(), task.getId(), BpmApprovalPo.STATUS_PENDING, now);
		pending.setQualifiedExecutor(String.join(",", users));
		pending.setBatch(batch);
		bpmApprovalRepository.create(pending);
		return task;
	}

	/** A new approval row of the instance at a node (not stored). */
	public BpmApprovalPo newApproval(BpmInstPo inst, String nodeId, String taskName, String taskId, String status, Date createTime) {
		BpmApprovalPo approval = new BpmApprovalPo();
		approval.setId(UniqueIdUtil.getId());
		approval.setProcDefId(inst.getProcDefId());
		approval.setProcDefKey(inst.getProcDefKey());
		approval.setProcInstId(inst.getId());
		approval.setSupInstId(inst.getParentInstId());
		approval.setBpmnInstId(inst.getBpmnInstId());
		approval.setTaskId(taskId);
		approval.setNodeId(nodeId);
		approval.setTaskName(taskName);
		approval.setStatus(status);
		approval.setCreateTime(createTime);
		approval.setTenantId(inst.getTenantId());
		return approval;
	}

	/** Records something done at a node without a task (the start, a skipped first node): a completed approval row. */
	public BpmApprovalPo recordDone(BpmInstPo inst, EngineNodeDefine node, String status, User user, String opinion) {
		Date now = new Date();
		BpmApprovalPo approval = newApproval(inst, node.getNodeId(), node.getName(), null, status, now);
		approval.setAuditor(user == null ? null : user.getUserId());
		approval.setAuditorName(user == null ? null : user.getFullname());
		approval.setQualifiedExecutor(user == null ? null : user.getUserId());
		approval.setOpinion(opinion);
		approval.setCompleteTime(now);
		approval.setDurMs(0L);
		bpmApprovalRepository.create(approval);
		return approval;
	}

	/**
	 * Completes the pending approval row of a task with what was done, by whom and with what opinion (a new completed
	 * row when the task has no pending one).
	 */
	public BpmApprovalPo completeApproval(BpmInstPo inst, BpmTaskPo task, String status, String auditorId, String opinion) {
		Date now = new Date();
		BpmApprovalPo approval = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (approval == null) {
			approval = newApproval(inst, task.getNodeId(), task.getName(), task.getId(), status, task.getCreateTime() == null ? now : task.getCreateTime());
			approval.setQualifiedExecutor(task.getExecutor());
		}
		approval.setStatus(status);
		approval.setAuditor(auditorId);
		approval.setAuditorName(engineUsers.name(auditorId));
		approval.setOpinion(opinion);
		approval.setCompleteTime(now);
		approval.setDurMs(approval.getCreateTime() == null ? null : now.getTime() - approval.getCreateTime().getTime());
		bpmApprovalRepository.save(approval);
		return approval;
	}

	/** Deletes a finished task with its candidates. */
	public void removeTask(BpmTaskPo task) {
		bpmTaskDomain.deleteByIds(task.getId());
	}

	/**
	 * Ends an instance: the state, result and end time are set, the pending approval rows of its open tasks are closed
	 * with {@code closeStatus}, its runtime variables dropped, and it moves to the history with its tasks deleted.
	 */
	public BpmInstHisPo endInstance(BpmInstPo inst, ProcInstStatus status, String resultType, NodeStatus closeStatus) {
		Date now = new Date();
		for (BpmTaskPo open : bpmTaskRepository.findByInstId(inst.getId())) {
			BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(open.getId());
			if (pending != null) {
				pending.setStatus(closeStatus.getKey());
				pending.setCompleteTime(now);
				pending.setDurMs(pending.getCreateTime() == null ? null : now.getTime() - pending.getCreateTime().getTime());
				bpmApprovalRepository.update(pending);
			}
		}
		inst.setStatus(status.getKey());
		inst.setResultType(resultType);
		inst.setEndTime(now);
		inst.setDuration(inst.getCreateTime() == null ? null : now.getTime() - inst.getCreateTime().getTime());
		inst.setUpdateTime(now);
		inst.setUpdateBy(engineUsers.currentId());
		procVariableStore.deleteByInstIds(inst.getId());
		return bpmInstHisDomain.moveToHistory(inst);
	}

	/** Suspends a running instance and its tasks. */
	public void suspend(BpmInstPo inst) {
		if (!ProcInstStatus.STATUS_RUNNING.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "Only a running instance can be suspended; [" + inst.getSubject() + "] is " + inst.getStatus());
		}
		setState(inst, ProcInstStatus.STATUS_SUSPEND, BpmTaskPo.SUSPEND_STATE_SUSPENDED);
	}

	/** Recovers a suspended instance and its tasks. */
	public void recover(BpmInstPo inst) {
		if (!ProcInstStatus.STATUS_SUSPEND.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "Only a suspended instance can be recovered; [" + inst.getSubject() + "] is " + inst.getStatus());
		}
		setState(inst, ProcInstStatus.STATUS_RUNNING, BpmTaskPo.SUSPEND_STATE_ACTIVE);
	}

	private void setState(BpmInstPo inst, ProcInstStatus status, int taskState) {
		inst.setStatus(status.getKey());
		inst.setUpdateTime(new Date());
		inst.setUpdateBy(engineUsers.currentId());
		bpmInstRepository.update(inst);
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
			task.setSuspendState(taskState);
			bpmTaskRepository.update(task);
		}
	}

	/** Whether the user may handle the task: its executor, or (nobody took it) one of its candidates. */
	public boolean holds(BpmTaskPo task, String userId) {
		if (StringUtil.isBlank(userId)) {
			return false;
		}
		if (StringUtil.isNotBlank(task.getExecutor())) {
			return userId.equals(task.getExecutor());
		}
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(task.getId())) {
			if (userId.equals(assign.getExecutor())) {
				return true;
			}
		}
		return false;
	}

	/** The ids of the users who may handle the task: its executor, else its candidates. */
	public List<String> holders(BpmTaskPo task) {
		List<String> ids = new ArrayList<String>();
		if (StringUtil.isNotBlank(task.getExecutor())) {
			ids.add(task.getExecutor());
			return ids;
		}
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(task.getId())) {
			ids.add(assign.getExecutor());
		}
		return ids;
	}

	/**
	 * The users chosen for the next nodes: a JSON object of node id to a list of users, each a user id or an object
	 * with {@code id} (or {@code userId}); a comma-separated text also names ids. Empty for blank text.
	 */
	public Map<String, List<String>> parseNodeUsers(String json) {
		Map<String, List<String>> nodeUsers = new LinkedHashMap<String, List<String>>();
		if (StringUtil.isBlank(json)) {
			return nodeUsers;
		}
		Map<?, ?> map;
		try {
			map = MAPPER.readValue(json, Map.class);
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "Unreadable users of the next nodes: " + e.getMessage());
		}
		for (Map.Entry<?, ?> e : map.entrySet()) {
			List<String> ids = new ArrayList<String>();
			Object value = e.getValue();
			if (value instanceof Collection) {
				for (Object user : (Collection<?>) value) {
					addUserId(ids, user);
				}
			} else {
				addUserId(ids, value);
			}
			if (!ids.isEmpty()) {
				nodeUsers.put(String.valueOf(e.getKey()), ids);
			}
		}
		return nodeUsers;
	}

	private static void addUserId(List<String> ids, Object user) {
		String id = null;
		if (user instanceof Map) {
			Object value = ((Map<?, ?>) user).get("id");
			if (value == null) {
				value = ((Map<?, ?>) user).get("userId");
			}
			id = value == null ? null : value.toString();
		} else if (user != null) {
			for (String part : user.toString().split(",")) {
				if (StringUtil.isNotBlank(part) && !ids.contains(part.trim())) {
					ids.add(part.trim());
				}
			}
			return;
		}
		if (StringUtil.isNotBlank(id) && !ids.contains(id.trim())) {
			ids.add(id.trim());
		}
	}
}
