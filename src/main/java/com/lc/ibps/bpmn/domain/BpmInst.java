package com.lc.ibps.bpmn.domain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.vo.FlowPathSimulationResultVo;
import com.lc.ibps.bpmn.vo.FlowPathSimulationVo;

/**
 * Writes of the process instances (saving one, removing some with everything recorded for them) and the
 * simulation of the path an instance would take.
 */
@Service
public class BpmInst extends AbstractDomain<BpmInstPo> {

	private BpmInstRepository bpmInstRepository;
	private BpmInstHisRepository bpmInstHisRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	private BpmApprovalRepository bpmApprovalRepository;
	private IBpmDefineReader bpmDefineReader;
	private BpmIdentityService bpmIdentityService;
	private BpmIdentityExtractService bpmIdentityExtractService;

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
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

	/** The engine's beans are taken lazily: the engine may itself use this domain. */
	@Autowired
	public void setBpmDefineReader(@Lazy IBpmDefineReader bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBpmIdentityService(@Lazy BpmIdentityService bpmIdentityService) {
		this.bpmIdentityService = bpmIdentityService;
	}

	@Autowired
	public void setBpmIdentityExtractService(@Lazy BpmIdentityExtractService bpmIdentityExtractService) {
		this.bpmIdentityExtractService = bpmIdentityExtractService;
	}

	@Override
	protected JdbcRepository<BpmInstPo> getRepository() {
		return bpmInstRepository;
	}

	/**
	 * Saves an instance. A new one gets its creation time and the not-forbidden flag; for a stored one only the
	 * values given (not null) change, so that a partial instance (e.g. a changed subject) keeps the rest.
	 */
	@Override
	public void save(BpmInstPo po) {
		BpmInstPo stored = StringUtil.isBlank(po.getId()) ? null : bpmInstRepository.get(po.getId());
		if (stored == null) {
			if (po.getCreateTime() == null) {
				po.setCreateTime(new Date());
			}
			if (po.getIsForbidden() == null) {
				po.setIsForbidden(0);
			}
			bpmInstRepository.create(po);
			return;
		}
		BeanUtil.copyProperties(po, stored, CopyOptions.create().setIgnoreNullValue(true));
		stored.setUpdateTime(new Date());
		bpmInstRepository.update(stored);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteByIds(String... ids) {
		removeByIds(ids);
	}

	/**
	 * Removes instances, running or ended, with their open tasks (and candidates) and their approval records.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void removeByIds(String... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		bpmTaskAssignRepository.deleteByInstIds(ids);
		bpmTaskRepository.deleteByInstIds(ids);
		bpmApprovalRepository.deleteByInstIds(ids);
		bpmInstHisRepository.deleteByIds(ids);
		bpmInstRepository.deleteByIds(ids);
	}

	/**
	 * The path an instance would take: the nodes from the start event (or, for a running instance, from the nodes
	 * of its open tasks) to the end, each once, in the order the flows reach them, with the users the tasks of each
	 * user node would go to. All outgoing flows are followed: the definitions carry no flow conditions.
	 */
	public List<FlowPathSimulationResultVo> flowPaths(FlowPathSimulationVo vo) {
		String instId = vo.getInstId();
		String defId = vo.getDefId();
		BpmInstPo inst = null;
		if (StringUtil.isNotBlank(instId)) {
			inst = bpmInstRepository.get(instId);
			if (inst == null) {
				inst = bpmInstRepository.getHistoryById(instId);
			}
			if (inst == null) {
				throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText());
			}
			if (StringUtil.isBlank(defId)) {
				defId = inst.getProcDefId();
			}
		}
		if (StringUtil.isBlank(defId)) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText());
		}
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		if (procDefine == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), defId), defId);
		}

		Deque<IBpmNodeDefine> queue = new ArrayDeque<IBpmNodeDefine>();
		if (inst != null) {
			for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
				IBpmNodeDefine node = bpmDefineReader.getNode(defId, task.getNodeId());
				if (node != null) {
					queue.add(node);
				}
			}
		}
		if (queue.isEmpty()) {
			IBpmNodeDefine start = bpmDefineReader.getStartEvent(defId);
			if (start != null) {
				queue.add(start);
			}
		}

		String simulatedInstId = inst != null ? inst.getId() : UniqueIdUtil.getId();
		String startUserId = inst != null ? inst.getCreateBy() : ContextUtil.getCurrentUserId();
		List<FlowPathSimulationResultVo> path = new ArrayList<FlowPathSimulationResultVo>();
		Set<String> seen = new LinkedHashSet<String>();
		while (!queue.isEmpty()) {
			IBpmNodeDefine node = queue.poll();
			if (!seen.add(node.getNodeId())) {
				continue;
			}
			FlowPathSimulationResultVo result = new FlowPathSimulationResultVo();
			result.setNodeId(node.getNodeId());
			result.setNodeName(node.getName());
			result.setNodeType(node.getType() == null ? null : node.getType().getKey());
			if (NodeType.USER_TASK.equals(node.getType())) {
				result.setExecutors(getExecutors(defId, node.getNodeId(), simulatedInstId, startUserId));
			} else {
				result.setExecutors(new ArrayList<BpmIdentity>());
			}
			path.add(result);
			if (node.getOutgoingNodeList() != null) {
				queue.addAll(node.getOutgoingNodeList());
			}
		}
		return path;
	}

	/** The users the tasks of a user node would go to (groups turned into their members). */
	private List<BpmIdentity> getExecutors(String defId, String nodeId, String instId, String startUserId) {
		List<BpmIdentity> identities = bpmIdentityService.searchByNode(defId, nodeId, instId, startUserId);
		if (identities == null || identities.isEmpty()) {
			return new ArrayList<BpmIdentity>();
		}
		List<BpmIdentity> users = bpmIdentityExtractService.extractUser(identities);
		return users == null ? new ArrayList<BpmIdentity>() : users;
	}
}
