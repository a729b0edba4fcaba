// Stand-in for the BPM engine's countersign service: adds users to the countersign of a task's node.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * Adds signers to a task's node: each new user gets a task of the node (child of the task) in the same batch as the
 * task (the batch is made when the task had none); the node goes on only when all of them are handled (see
 * {@link TaskActionEngine}). Users already holding a task of the node are passed over. Only a holder of the task or a
 * super user may add signers, and not to a suspended instance.
 */
@Service
public class SignServiceImpl implements SignService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignServiceImpl.class);

	private BpmTaskRepository bpmTaskRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private EngineRuntime runtime;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmApprovalRepository(BpmApprovalRepository bpmApprovalRepository) {
		this.bpmApprovalRepository = bpmApprovalRepository;
	}

	@Autowired
	public void setRuntime(EngineRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ResultMessage addSignTask(User curUser, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason) {
		BpmTaskPo task = StringUtil.isBlank(taskId) ? null : bpmTaskRepository.get(taskId);
		BpmInstPo inst = task == null ? null : bpmInstRepository.get(task.getProcInstId());
		if (task == null || inst == null) {
			return new ResultMessage(ResultMessage.FAILURE, "The task " + taskId + " does not exist or has been handled");
		}
		if (!ProcInstStatus.STATUS_RUNNING.getKey().equals(inst.getStatus())) {
			return new ResultMessage(ResultMessage.FAILURE, "The instance is " + inst.getStatus() + "; signers are added to running instances only");
		}
		if (!isSuper && (curUser == null || !runtime.holds(task, curUser.getUserId()))) {
			return new ResultMessage(ResultMessage.FAILURE, "Only a handler of the task may add signers to it");
		}
		List<String> present = new ArrayList<String>();
		for (BpmTaskPo open : bpmTaskRepository.findByInstIdAndNodeId(inst.getId(), task.getNodeId())) {
			present.addAll(runtime.holders(open));
		}
		List<String> added = new ArrayList<String>();
		if (userIds != null) {
			for (String userId : userIds) {
				if (StringUtil.isNotBlank(userId) && !present.contains(userId.trim()) && !added.contains(userId.trim())) {
					added.add(userId.trim());
				}
			}
		}
		if (added.isEmpty()) {
			return new ResultMessage(ResultMessage.FAILURE, "The users handle the node already (or none was given)");
		}
		String batch = batchOf(task);
		EngineProcDefine define = runtime.requireDefine(inst.getProcDefId());
		EngineNodeDefine node = runtime.requireNode(define, task.getNodeId());
		for (String userId : added) {
			runtime.createTask(inst, define, node, userId, null, task.getId(), batch);
		}
		LOGGER.info("Signers {} added to task {} by {} ({}; message types {})", added, taskId, curUser == null ? null : curUser.getUserId(), addReason,
				messageTypes == null ? null : String.join(",", messageTypes));
		return new ResultMessage(ResultMessage.SUCCESS, "Signers added: " + String.join(",", added));
	}

	/** The batch of the task's open approval row, made (and stored on it) when it has none. */
	private String batchOf(BpmTaskPo task) {
		BpmApprovalPo pending = bpmApprovalRepository.getPendingByTaskId(task.getId());
		if (pending != null && StringUtil.isNotBlank(pending.getBatch())) {
			return pending.getBatch();
		}
		String batch = UniqueIdUtil.getId();
		if (pending != null) {
			pending.setBatch(batch);
			bpmApprovalRepository.update(pending);
		}
		return batch;
	}
}
