package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/** Reads of the running, draft and suspended process instances; look-ups by business key fall back on the history. */
@Repository
public class BpmInstRepository extends JdbcRepository<BpmInstPo> {

	/** Message key of the answer of {@link #cannotDelete2}. */
	public static final String CANNOT_DELETE_KEY = "com.lc.ibps.bpmn.repository.BpmInstRepository.cannotDelete2";

	/** The instances an ordinary user sees: the ones he started or holds a task in. */
	private static final String VISIBLE_TO_USER = "CREATE_BY_ = ? OR ID_ IN (SELECT ibps_bpm_task.PROC_INST_ID_ FROM ibps_bpm_task WHERE "
			+ BpmTaskRepository.HELD_BY_USER + ")";

	private BpmInstHisRepository bpmInstHisRepository;

	public BpmInstRepository() {
		super("ibps_bpm_inst", BpmInstPo.class);
	}

	@Autowired
	public void setBpmInstHisRepository(BpmInstHisRepository bpmInstHisRepository) {
		this.bpmInstHisRepository = bpmInstHisRepository;
	}

	/** Marks the current thread as reading instances in order to change them: no cache here, so nothing to mark. */
	public void setForUpdate() {
	}

	public void removeForUpdate() {
	}

	/** The instances matching a filter that a user may see (a super user all). */
	public List<BpmInstPo> query(QueryFilter filter, String userId, boolean isSuper) {
		if (isSuper) {
			return query(filter);
		}
		return query(filter, VISIBLE_TO_USER, userId, userId, userId);
	}

	/** Which of the instances a user may delete (those he started): {@code message}, {@code canDeleteIds}, {@code cannotDeleteIds}. */
	public Map<String, Object> cannotDelete2(QueryFilter filter, String userId, String[] ids) {
		List<BpmInstPo> insts = new ArrayList<BpmInstPo>();
		if (ids != null && ids.length > 0) {
			String idIn = "ID_ IN (" + placeholders(ids.length) + ")";
			Page page = filter == null ? null : filter.getPage();
			if (filter != null) {
				filter.setPage(null);
			}
			try {
				insts.addAll(query(filter, idIn, (Object[]) ids));
				for (BpmInstHisPo his : bpmInstHisRepository.queryByIds(filter, ids)) {
					if (insts.stream().noneMatch(i -> i.getId().equals(his.getId()))) {
						insts.add(his);
					}
				}
			} finally {
				if (filter != null) {
					filter.setPage(page);
				}
			}
		}

		StringJoiner canDelete = new StringJoiner(",");
		StringJoiner cannotDelete = new StringJoiner(",");
		StringJoiner subjects = new StringJoiner(", ");
		for (BpmInstPo inst : insts) {
			if (StringUtil.isNotBlank(userId) && userId.equals(inst.getCreateBy())) {
				canDelete.add(inst.getId());
			} else {
				cannotDelete.add(inst.getId());
				subjects.add(StringUtil.isNotBlank(inst.getSubject()) ? inst.getSubject() : inst.getId());
			}
		}

		String message = "";
		if (cannotDelete.length() > 0) {
			message = I18nUtil.getMessage(CANNOT_DELETE_KEY, subjects.toString());
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("message", message);
		result.put("canDeleteIds", canDelete.toString());
		result.put("cannotDeleteIds", cannotDelete.toString());
		return result;
	}

	/** The latest instance of a business key (and definition key when given), running first, else ended; or null. */
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		if (StringUtil.isBlank(bizKey)) {
			return null;
		}
		BpmInstPo inst;
		if (StringUtil.isBlank(defKey)) {
			inst = findOne("BIZ_KEY_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", bizKey);
		} else {
			inst = findOne("BIZ_KEY_ = ? AND PROC_DEF_KEY_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", bizKey, defKey);
		}
		return inst != null ? inst : bpmInstHisRepository.getByDefKeyBizKey(defKey, bizKey);
	}

	/** The latest instance of a business key, whatever its definition. */
	public IBpmProcInst getInfoByBizKey(String bizKey) {
		return getByDefKeyBizKey(null, bizKey);
	}

	public BpmInstPo getHistoryById(String id) {
		return bpmInstHisRepository.get(id);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return findOne("BPMN_INST_ID_ = ?", bpmnInstId);
	}


	/** The running instances of a definition key and business key, newest first. */
	public List<BpmInstPo> findByDefKeyBizKey(String defKey, String bizKey) {
		return find("PROC_DEF_KEY_ = ? AND BIZ_KEY_ = ? ORDER BY CREATE_TIME_ DESC, ID_", defKey, bizKey);
	}
}
