/*
 * Fills each listed instance's current task, node and user fields with two batched reads rather
 * than queries per instance. build loads the tasks of all listed instances at once, groups them by
 * instance and notes those with no executor, then loads candidate rows for those tasks only. Each
 * instance then gets its task ids, nodes and users joined without duplicates, with user names
 * cached for the call.
 */
package com.lc.ibps.bpmn.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/** Fills the display fields of listed instances from their open tasks and their holders. */
public final class BpmInstBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmInstBuilder.class);
	private static final String SEPARATOR = ",";

	private BpmInstBuilder() {
	}

	/**
	 * Empty input and a missing task repository both return at once and leave the instances
	 * untouched; a missing assign repository only means unclaimed tasks add no users.
	 */
	public static void build(List<BpmInstPo> insts) {
		if (insts == null || insts.isEmpty()) {
			return;
		}
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskAssignRepository bpmTaskAssignRepository = AppUtil.getBean(BpmTaskAssignRepository.class);
		if (bpmTaskRepository == null) {
			return;
		}

		List<String> instIds = new ArrayList<String>();
		for (BpmInstPo inst : insts) {
			instIds.add(inst.getId());
		}
		Map<String, List<BpmTaskPo>> tasksByInst = new HashMap<String, List<BpmTaskPo>>();
		List<String> unclaimed = new ArrayList<String>();
		for (BpmTaskPo task : bpmTaskRepository.findByInstIds(instIds)) {
			tasksByInst.computeIfAbsent(task.getProcInstId(), k -> new ArrayList<BpmTaskPo>()).add(task);
			if (StringUtil.isBlank(task.getExecutor())) {
				unclaimed.add(task.getId());
			}
		}
		Map<String, List<String>> candidatesByTask = new HashMap<String, List<String>>();
		if (bpmTaskAssignRepository != null) {
			for (BpmTaskAssignPo assign : bpmTaskAssignRepository.findByTaskIds(unclaimed)) {
				candidatesByTask.computeIfAbsent(assign.getTaskId(), k -> new ArrayList<String>()).add(assign.getExecutor());
			}
		}

		// Shared by all instances of this call, so a user holding tasks in several instances is
		// resolved once.
		Map<String, String> userNames = new HashMap<String, String>();
		for (BpmInstPo inst : insts) {
			List<BpmTaskPo> tasks = tasksByInst.get(inst.getId());
			// An instance with no task found keeps its cur* values as they were.
			if (tasks == null) {
				continue;
			}
			Set<String> taskIds = new LinkedHashSet<String>();
			Map<String, String> nodes = new LinkedHashMap<String, String>();
			Set<String> users = new LinkedHashSet<String>();
			for (BpmTaskPo task : tasks) {
				taskIds.add(task.getId());
				// Several tasks on one node give a single entry; the first task's name wins, and a
				// blank name falls back to the node id.
				nodes.putIfAbsent(task.getNodeId(), StringUtil.isNotBlank(task.getName()) ? task.getName() : task.getNodeId());
				// A claimed task adds its executor and an unclaimed one all its candidates: task A
				// claimed by u1 and task B with candidates u1,u2 give u1,u2.
				if (StringUtil.isNotBlank(task.getExecutor())) {
					users.add(task.getExecutor());
				} else if (candidatesByTask.containsKey(task.getId())) {
					users.addAll(candidatesByTask.get(task.getId()));
				}
			}
			List<String> names = new ArrayList<String>();
			for (String userId : users) {
				names.add(userNames.computeIfAbsent(userId, BpmInstBuilder::getUserName));
			}
			// Three tasks on two nodes give three task ids but two node ids, so only ids and names
			// of the same kind line up.
			inst.setCurTaskIds(String.join(SEPARATOR, taskIds));
			inst.setCurNodeIds(String.join(SEPARATOR, nodes.keySet()));
			inst.setCurNodeNames(String.join(SEPARATOR, nodes.values()));
			inst.setCurUserIds(String.join(SEPARATOR, users));
			inst.setCurUserNames(String.join(SEPARATOR, names));
		}
	}

	/** The user's name from the org service, else the id. */
	private static String getUserName(String userId) {
		try {
			// A missing bean, a failed or empty result, or a blank full name all fall back to the
			// raw id.
			IPartyUserService partyUserService = AppUtil.getBean(IPartyUserService.class);
			if (partyUserService == null) {
				return userId;
			}
			APIResult<PartyUserPo> result = partyUserService.get(userId);
			User user = result != null && result.isSuccess() ? result.getData() : null;
			return user != null && StringUtil.isNotBlank(user.getFullname()) ? user.getFullname() : userId;
		} catch (RuntimeException e) {
			// Runtime errors are logged and swallowed so one unknown user does not stop the whole
			// build.
			LOGGER.warn("User {} not resolved: {}", userId, e.getMessage());
			return userId;
		}
	}
}
