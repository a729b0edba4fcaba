// Stand-in for the BPM engine's approval service: the approval records and history of instances.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovalPo;
import com.lc.ibps.bpmn.repository.BpmApprovalRepository;

/**
 * Reads the approval rows the engine writes ({@code ibps_bpm_approval}): one per task (pending until handled), one for
 * the start, one per skipped first node, and one per circulation. Rows come in the order they were written (creation
 * time, then id, which grows with time). The history stays after an instance ends, so it reads the same for running and
 * ended instances.
 */
@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {

	/** Creation order: by creation time, then by id (time-ordered, and finer than the stored time). */
	static final Comparator<BpmApprovalPo> BY_CREATION = Comparator
			.comparing(BpmApprovalPo::getCreateTime, Comparator.nullsFirst(Comparator.<Date>naturalOrder()))
			.thenComparing(BpmApprovalPo::getId, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	private BpmApprovalRepository bpmApprovalRepository;
	private EngineUsers engineUsers;

	@Autowired
	public void setBpmApprovalRepository(BpmApprovalRepository bpmApprovalRepository) {
		this.bpmApprovalRepository = bpmApprovalRepository;
	}

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	/** The rows of an instance in creation order. */
	public List<BpmApprovalPo> findByInstId(String instId) {
		List<BpmApprovalPo> rows = StringUtil.isBlank(instId) ? new ArrayList<BpmApprovalPo>() : new ArrayList<BpmApprovalPo>(bpmApprovalRepository.findByInstId(instId));
		rows.sort(BY_CREATION);
		return rows;
	}

	/** Every row of the instance, except the rows of first nodes the start skipped. Every user sees the whole history. */
	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		List<IBpmTaskApproval> list = new ArrayList<IBpmTaskApproval>();
		for (BpmApprovalPo row : findByInstId(instId)) {
			if (!NodeStatus.SKIP.getKey().equals(row.getStatus())) {
				list.add(row);
			}
		}
		return list;
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		List<BpmApprovalPo> rows = StringUtil.isBlank(batch) ? new ArrayList<BpmApprovalPo>() : new ArrayList<BpmApprovalPo>(bpmApprovalRepository.findByBatch(batch));
		rows.sort(BY_CREATION);
		return new ArrayList<IBpmTaskApproval>(rows);
	}

	/**
	 * The rows of the instances started from the instance (their rows carry it as parent), one list per instance in the
	 * order they started. The instance table keeps no calling node, so {@code nodeId} does not narrow the lists.
	 */
	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstanceId, String nodeId) {
		Map<String, List<IBpmTaskApproval>> byInst = new LinkedHashMap<String, List<IBpmTaskApproval>>();
		if (StringUtil.isNotBlank(procInstanceId)) {
			List<BpmApprovalPo> rows = new ArrayList<BpmApprovalPo>(bpmApprovalRepository.findBySupInstId(procInstanceId));
			rows.sort(BY_CREATION);
			for (BpmApprovalPo row : rows) {
				byInst.computeIfAbsent(row.getProcInstId(), k -> new ArrayList<IBpmTaskApproval>()).add(row);
			}
		}
		return new ArrayList<List<IBpmTaskApproval>>(byInst.values());
	}

	/**
	 * Fills in the auditor names: of the user who handled a row, and with {@code includeCandidates} of the users a
	 * pending row waits for (comma-separated).
	 */
	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean includeCandidates) {
		if (approvals == null) {
			return new ArrayList<IBpmTaskApproval>();
		}
		for (IBpmTaskApproval approval : approvals) {
			if (StringUtil.isNotBlank(approval.getAuditor())) {
				if (StringUtil.isBlank(approval.getAuditorName())) {
					approval.setAuditorName(engineUsers.name(approval.getAuditor()));
				}
			} else if (includeCandidates && BpmApprovalPo.STATUS_PENDING.equals(approval.getStatus()) && approval instanceof BpmApprovalPo) {
				String qualified = ((BpmApprovalPo) approval).getQualifiedExecutor();
				if (StringUtil.isNotBlank(qualified)) {
					List<String> ids = new ArrayList<String>();
					for (String id : qualified.split(",")) {
						ids.add(id.trim());
					}
					approval.setAuditorName(engineUsers.names(ids));
				}
			}
		}
		return approvals;
	}
}
