/*
 * Writes the open tasks and their candidate rows. save stamps defaults before the base save, and
 * deleting removes a task's candidate rows before the task rows. assignee takes its users from the
 * caller and automaticallyUpdateExecutors takes them from the task's node; both pass them to
 * setExecutors. That method stores the executor, clears the candidates and, when there is not
 * exactly one user, adds them again through addCandidates. lock and unlock update the stored task
 * row.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Writes of the open tasks and of their candidates. */
@Service
public class BpmTask extends AbstractDomain<BpmTaskPo> {

	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmIdentityService bpmIdentityService;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskAssignRepository(BpmTaskAssignRepository bpmTaskAssignRepository) {
		this.bpmTaskAssignRepository = bpmTaskAssignRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmIdentityService(BpmIdentityService bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	@Override
	protected JdbcRepository<BpmTaskPo> getRepository() {
		return bpmTaskRepository;
	}

	/** A new task gets its creation time and the active state. */
	@Override
	public void save(BpmTaskPo po) {
		if (po.getCreateTime() == null) {
			po.setCreateTime(new Date());
		}
		if (po.getSuspendState() == null) {
			po.setSuspendState(BpmTaskPo.SUSPEND_STATE_ACTIVE);
		}
		super.save(po);
	}

	/** Adds candidate users to a stored task (users already candidates of it are skipped). */
	@Transactional(rollbackFor = Exception.class)
	public void addCandidates(BpmTaskPo task, Collection<String> userIds) {
		if (task == null || userIds == null) {
			return;
		}
		// The set starts with the stored candidates, so it rejects both users already stored and
		// repeats within userIds. For example, stored {u1} and input [u1, "", u2, u2] create one
		// row, for u2.
		Collection<String> known = new LinkedHashSet<String>();
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskId(task.getId())) {
			known.add(assign.getExecutor());
		}
		for (String userId : userIds) {
			if (StringUtil.isBlank(userId) || !known.add(userId)) {
				continue;
			}
			BpmTaskAssignPo assign = new BpmTaskAssignPo();
			assign.setTaskId(task.getId());
			assign.setProcInstId(task.getProcInstId());
			assign.setType(BpmTaskAssignPo.TYPE_USER);
			assign.setExecutor(userId);
			bpmTaskAssignRepository.create(assign);
		}
	}

	/** Deletes tasks with their candidates. */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteByIds(String... ids) {
		// Candidate rows are deleted first, so none is left naming a removed task.
		bpmTaskAssignRepository.deleteByTaskIds(ids);
		bpmTaskRepository.deleteByIds(ids);
	}

	/** Gives each task to the users: one becomes its executor, several its candidates. */
	@Transactional(rollbackFor = Exception.class)
	public void assignee(String[] taskIds, String[] userIds) {
		for (String taskId : taskIds) {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (task == null) {
				// Throwing rolls back the whole call, so tasks earlier in taskIds keep their old
				// executors too.
				throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
			}
			setExecutors(task, Arrays.asList(userIds));
		}
	}

	/** Gives each task to the users its node names now. */
	@Transactional(rollbackFor = Exception.class)
	public void automaticallyUpdateExecutors(List<String> taskIds) {
		for (BpmTaskPo task : bpmTaskRepository.findByIds(taskIds)) {
			BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
			List<String> userIds = new ArrayList<String>();
			// A missing instance passes a null start user to the search. The ids of the identities
			// found are used as they come; addCandidates drops any repeats later.
			bpmIdentityService.searchByNode(task.getProcDefId(), task.getNodeId(), task.getProcInstId(), inst == null ? null : inst.getCreateBy())
					.forEach(identity -> userIds.add(identity.getId()));
			setExecutors(task, userIds);
		}
	}

	/**
	 * For example, [u1] makes u1 the executor with no candidate rows, and [u1, u2] clears the
	 * executor and stores two candidate rows. An empty list leaves the task with neither.
	 */
	private void setExecutors(BpmTaskPo task, List<String> userIds) {
		task.setExecutor(userIds.size() == 1 ? userIds.get(0) : null);
		bpmTaskRepository.update(task);
		// Old candidates are deleted before addCandidates reads the stored ones, so its known set
		// starts empty and only the new users count.
		bpmTaskAssignRepository.deleteByTaskIds(task.getId());
		if (task.getExecutor() == null) {
			addCandidates(task, userIds);
		}
	}

	/** Stores the lock user the caller set on the task. */
	public void lock(BpmTaskPo po) {
		bpmTaskRepository.update(po);
	}

	public void unlock(BpmTaskPo po) {
		// The task row is stored with its lock user cleared.
		po.setLockUser(null);
		bpmTaskRepository.update(po);
	}
}
