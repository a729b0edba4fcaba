// Stand-in for the BPM engine's runtime core: moving instances through their nodes over this service's tables.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * What starts and task actions share in their transaction: where flows lead (no conditions; an exclusive gateway takes
 * its first flow), tasks, approval rows, variables, and the end of an instance (it moves to the history).
 */
@Component
public class EngineRuntime {

	private static final Logger LOGGER = LoggerFactory.getLogger(EngineRuntime.class);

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
	private BpmIdentityServiceImpl bpmIdentityService;
	private JdbcTemplate jdbcTemplate;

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
	public void setBpmIdentityService(BpmIdentityServiceImpl bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public EngineProcDefine requireDefine(String defId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defId), defId);
		}
		return define;
	}

	public EngineNodeDefine requireNode(EngineProcDefine define, String nodeId) {
		EngineNodeDefine node = define.getNode(nodeId);
		if (node == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The process " + define.getProcDefineKey() + " has no node [" + nodeId + "]");
		}
		return node;
	}

	/** The destination when given, else where the node's flows lead. */
	public List<EngineNodeDefine> targets(EngineProcDefine define, EngineNodeDefine node, String destination) {
		if (StringUtil.isNotBlank(destination)) {
			return new ArrayList<EngineNodeDefine>(Collections.singletonList(requireNode(define, destination)));
		}
		return targetsAfter(node);
	}

	/** The user nodes and end events the node's flows lead to, through gateways, each once. */
	public List<EngineNodeDefine> targetsAfter(EngineNodeDefine node) {
		return reach(node, true);
	}

	/** The user nodes whose flows lead to the node, back through gateways, each once. */
	public List<EngineNodeDefine> userNodesBefore(EngineNodeDefine node) {
		return reach(node, false);
	}

	private static List<EngineNodeDefine> reach(EngineNodeDefine from, boolean forward) {
		Set<EngineNodeDefine> found = new LinkedHashSet<EngineNodeDefine>();
		Set<IBpmNodeDefine> gatewaysSeen = new HashSet<IBpmNodeDefine>();
		Deque<IBpmNodeDefine> queue = new ArrayDeque<IBpmNodeDefine>(forward ? from.getOutgoingNodeList() : from.getIncomingNodeList());
		while (!queue.isEmpty()) {
			IBpmNodeDefine node = queue.poll();
			NodeType type = node.getType();
			if (NodeType.USER_TASK.equals(type) || forward && NodeType.END.equals(type)) {
				found.add((EngineNodeDefine) node);
			} else if (!NodeType.START.equals(type) && !NodeType.END.equals(type) && gatewaysSeen.add(node)) {
				List<IBpmNodeDefine> next = forward ? node.getOutgoingNodeList() : node.getIncomingNodeList();
				// In BPMN an exclusive gateway takes the first outgoing flow whose condition
				// holds, or else its default flow. This stub reads no condition and always follows
				// the first flow in the list. Every node that is not a user task, start or end
				// passes on all its flows here, whereas an inclusive gateway in BPMN takes only
				// the flows whose conditions hold.
				boolean firstOnly = forward && NodeType.EXCLUSIVE_GATEWAY.equals(type) && !next.isEmpty();
				queue.addAll(firstOnly ? next.subList(0, 1) : next);
			}
		}
		return new ArrayList<EngineNodeDefine>(found);
	}

	/** Enters the nodes (users chosen by {@code nodeUsers}: node id to ids or {id} objects); an end event ends a taskless instance. */
	public void enter(BpmInstPo inst, Collection<EngineNodeDefine> targets, String nodeUsers, String resultType) {
		Map<?, ?> chosen = StringUtil.isBlank(nodeUsers) ? new HashMap<String, Object>() : JacksonUtil.getDTO(nodeUsers, Map.class);
		boolean endReached = false;
		for (EngineNodeDefine target : targets) {
			if (NodeType.END.equals(target.getType())) {
				endReached = true;
			} else if (NodeType.USER_TASK.equals(target.getType())) {
				createTask(inst, target, userIds(chosen.get(target.getNodeId())), null);
			}
		}
		if (endReached && bpmTaskRepository.findByInstId(inst.getId()).isEmpty()) {
			endInstance(inst, ProcInstStatus.STATUS_END, resultType, NodeStatus.END);
		}
	}

	private static List<String> userIds(Object users) {
		List<String> ids = new ArrayList<String>();
		for (Object user : users instanceof Collection ? (Collection<?>) users : Collections.singletonList(users)) {
			Object id = user instanceof Map ? ((Map<?, ?>) user).get("id") : user;
			ids.addAll(split(id == null ? null : id.toString()));
		}
		return ids;
	}

	/** Creates a task with its pending row, for the chosen users (one handles it, several are candidates), else the node's. */
	public void createTask(BpmInstPo inst, EngineNodeDefine node, List<String> chosenUsers, String batch) {
		boolean chosen = chosenUsers != null && !chosenUsers.isEmpty();
		List<String> users = chosen ? chosenUsers : node.userIds(inst.getCreateBy());
		String executor = users.size() == 1 && (chosen || StringUtil.isNotBlank(node.getAssignee())) ? users.get(0) : null;
		BpmTaskPo task = new BpmTaskPo();
		task.setId(UniqueIdUtil.getId());
		task.setName(node.getName());
		task.setNodeId(node.getNodeId());
		task.setProcInstId(inst.getId());
		task.setProcDefId(inst.getProcDefId());
		task.setProcDefKey(inst.getProcDefKey());
		task.setProcDefName(inst.getProcDefName());
		task.setSubject(inst.getSubject());
		task.setBpmnDefId(inst.getBpmnDefId());
		task.setBpmnInstId(inst.getBpmnInstId());
		task.setOwnerId(executor);
		task.setExecutor(executor);
		task.setStatus(TASK_STATUS_NORMAL);
		task.setCreateTime(new Date());
		task.setSuspendState(BpmTaskPo.SUSPEND_STATE_ACTIVE);
		task.setTenantId(inst.getTenantId());
		bpmTaskRepository.create(task);
		if (executor == null) {
			bpmTaskDomain.addCandidates(task, users);
		}
		BpmApprovalPo pending = newApproval(inst, node.getNodeId(), node.getName(), task.getId(), BpmApprovalPo.STATUS_PENDING);
		pending.setQualifiedExecutor(String.join(",", users));
		pending.setBatch(batch);
		bpmApprovalRepository.create(pending);
	}

	/** A new approval row, not stored. */
	public BpmApprovalPo newApproval(BpmInstPo inst, String nodeId, String taskName, String taskId, String status) {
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
		approval.setCreateTime(new Date());
		approval.setTenantId(inst.getTenantId());
		return approval;
	}

	/** Stores a completed approval row of something done at once (start, skip, circulation). */
	public void recordDone(BpmInstPo inst, EngineNodeDefine node, String taskId, String status, String userId, String qualified, String opinion) {
		BpmApprovalPo approval = newApproval(inst, node.getNodeId(), node.getName(), taskId, status);
		approval.setAuditor(userId);
		approval.setAuditorName(bpmIdentityService.name(userId));
		approval.setQualifiedExecutor(qualified);
		approval.setOpinion(opinion);
		approval.setCompleteTime(approval.getCreateTime());
		approval.setDurMs(0L);
		bpmApprovalRepository.create(approval);
	}

	/** Completes the task's pending approval row with what was done and, when given, by whom. */
	public void completeApproval(BpmInstPo inst, BpmTaskPo task, String status, String auditorId, String opinion) {
		BpmApprovalPo approval = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (approval == null) {
			approval = newApproval(inst, task.getNodeId(), task.getName(), task.getId(), status);
		}
		Date now = new Date();
		approval.setStatus(status);
		if (auditorId != null) {
			approval.setAuditor(auditorId);
			approval.setAuditorName(bpmIdentityService.name(auditorId));
		}
		if (opinion != null) {
			approval.setOpinion(opinion);
		}
		approval.setCompleteTime(now);
		approval.setDurMs(now.getTime() - approval.getCreateTime().getTime());
		bpmApprovalRepository.save(approval);
	}

	public void closeTask(BpmInstPo inst, BpmTaskPo task, String status, String auditorId, String opinion) {
		completeApproval(inst, task, status, auditorId, opinion);
		bpmTaskDomain.deleteByIds(task.getId());
	}

	public void endInstance(BpmInstPo inst, ProcInstStatus status, String resultType, NodeStatus closeStatus) {
		for (BpmTaskPo open : bpmTaskRepository.findByInstId(inst.getId())) {
			closeTask(inst, open, closeStatus.getKey(), null, null);
		}
		inst.setStatus(status.getKey());
		inst.setResultType(resultType);
		inst.setUpdateTime(new Date());
		inst.setUpdateBy(ContextUtil.getCurrentUserId());
		jdbcTemplate.update("DELETE FROM act_ru_variable WHERE PROC_INST_ID_ = ?", inst.getId());
		bpmInstHisDomain.moveToHistory(inst);
		BpmnContextUtil.setLastTaskCmd(inst.getId(), null);
	}

	/** Suspends or recovers the instance with its tasks; recorded on the task's node when a task is given. */
	public void setState(BpmInstPo inst, BpmTaskPo by, ProcInstStatus from, ProcInstStatus to) {
		if (!from.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The instance [" + inst.getSubject() + "] is " + inst.getStatus() + ", not " + from.getKey());
		}
		inst.setStatus(to.getKey());
		inst.setUpdateTime(new Date());
		inst.setUpdateBy(ContextUtil.getCurrentUserId());
		bpmInstRepository.update(inst);
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
			task.setSuspendState(ProcInstStatus.STATUS_SUSPEND.equals(to) ? BpmTaskPo.SUSPEND_STATE_SUSPENDED : BpmTaskPo.SUSPEND_STATE_ACTIVE);
			bpmTaskRepository.update(task);
		}
		if (by != null) {
			String action = ProcInstStatus.STATUS_SUSPEND.equals(to) ? ActionType.SUSPEND.getKey() : ActionType.RECOVER.getKey();
			recordDone(inst, requireNode(requireDefine(inst.getProcDefId()), by.getNodeId()), by.getId(), action, ContextUtil.getCurrentUserId(), null, null);
		}
	}

	/** The ids of the users who may handle the task: its executor, else its candidates. */
	public List<String> holders(BpmTaskPo task) {
		List<String> ids = new ArrayList<String>();
		if (StringUtil.isNotBlank(task.getExecutor())) {
			ids.add(task.getExecutor());
		} else {
			for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(task.getId())) {
				ids.add(assign.getExecutor());
			}
		}
		return ids;
	}

	public boolean holds(BpmTaskPo task, String userId) {
		return StringUtil.isNotBlank(userId) && holders(task).contains(userId);
	}

	public void setVariables(String instId, Map<String, Object> variables) {
		for (Map.Entry<String, Object> e : variables.entrySet()) {
			String type = e.getValue() == null ? "null" : e.getValue().getClass().getSimpleName();
			jdbcTemplate.update("DELETE FROM act_ru_variable WHERE PROC_INST_ID_ = ? AND NAME_ = ?", instId, e.getKey());
			// Activiti keeps each variable in the column for its kind of value, under its own type
			// names such as string or long, with a revision and an execution id. This stub stores
			// every value as JSON in TEXT_, with the Java simple class name, or the text null for
			// a null value, as its type.
			jdbcTemplate.update("INSERT INTO act_ru_variable (ID_, PROC_INST_ID_, NAME_, TYPE_, TEXT_) VALUES (?, ?, ?, ?, ?)", UniqueIdUtil.getId(), instId,
					e.getKey(), type, JacksonUtil.toJson(e.getValue()));
		}
	}

	/** The ids in a comma-separated text, trimmed, each once; empty for blank text. */
	public static List<String> split(String text) {
		List<String> ids = new ArrayList<String>();
		for (String id : StringUtil.isBlank(text) ? new String[0] : text.split(",")) {
			if (StringUtil.isNotBlank(id) && !ids.contains(id.trim())) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	/** Runs the work for each item; a failure is thrown with throwException, else logged. */
	public static <T> void each(Collection<T> items, boolean throwException, Consumer<T> work) {
		for (T item : items) {
			try {
				work.accept(item);
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				LOGGER.warn("Engine work on {} failed: {}", item, e.getMessage());
			}
		}
	}
}
