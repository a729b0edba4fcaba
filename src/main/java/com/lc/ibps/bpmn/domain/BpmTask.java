package com.lc.ibps.bpmn.domain;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Writes of the open tasks and of their candidates. */
@Service
public class BpmTask extends AbstractDomain<BpmTaskPo> {

	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBpmTaskAssignRepository(BpmTaskAssignRepository bpmTaskAssignRepository) {
		this.bpmTaskAssignRepository = bpmTaskAssignRepository;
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

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delete(String id) {
		deleteByIds(id);
	}

	/** Deletes tasks with their candidates. */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteByIds(String... ids) {
		bpmTaskAssignRepository.deleteByTaskIds(ids);
		bpmTaskRepository.deleteByIds(ids);
	}

	/** Deletes the tasks of some instances with their candidates. */
	@Transactional(rollbackFor = Exception.class)
	public void removeByInstIds(String... instIds) {
		bpmTaskAssignRepository.deleteByInstIds(instIds);
		bpmTaskRepository.deleteByInstIds(instIds);
	}
}
