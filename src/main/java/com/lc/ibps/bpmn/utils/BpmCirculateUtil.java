package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Circulation of tasks: who reads them. */
public final class BpmCirculateUtil {

	private BpmCirculateUtil() {
	}

	/** Refuses to circulate a task that does not exist (any more). */
	public static void checkCirculateButton(String taskId) {
		if (AppUtil.getBean(BpmTaskRepository.class).get(taskId) == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
	}

	/** The ids of the users and of the members of the orgs (comma-separated ids), each once. */
	public static List<String> conversionNotifyEmployeeIds(String orgIds, String userIds) {
		List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
		for (String id : StringUtil.split(userIds, ",")) {
			identities.add(new BpmIdentity(id.trim(), null, BpmIdentity.TYPE_USER));
		}
		for (String id : StringUtil.split(orgIds, ",")) {
			identities.add(new BpmIdentity(id.trim(), null, "org"));
		}
		List<String> ids = new ArrayList<String>();
		AppUtil.getBean(BpmIdentityExtractService.class).extractUser(identities).forEach(user -> ids.add(user.getId()));
		return ids;
	}
}
