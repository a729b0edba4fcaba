package com.lc.ibps.bpmn.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Who may act on a task: super users and its holders; its instance's starter also may end, suspend or recover it. */
public final class BpmPermissionUtil {

	private BpmPermissionUtil() {
	}

	public static void validatePermission(String taskId, String actionKey, String userId, Boolean ignorePermission) {
		if (!Boolean.TRUE.equals(ignorePermission)) {
			taskOperationVerify(taskId, actionKey, userId);
		}
	}

	/** Refuses an unknown task and a user who may not do the action on it. */
	public static void taskOperationVerify(String taskId, String actionKey, String userId) {
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task == null) {
			throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
		}
		if (ContextUtil.isSuper() || bpmTaskRepository.isHeldBy(taskId, userId)) {
			return;
		}
		BpmInstPo inst = AppUtil.getBean(BpmInstRepository.class).get(task.getProcInstId());
		ActionType action = ActionType.fromKey(actionKey);
		boolean starterMay = ActionType.END.equals(action) || ActionType.SUSPEND.equals(action) || ActionType.RECOVER.equals(action);
		if (!starterMay || inst == null || StringUtil.isBlank(userId) || !userId.equals(inst.getCreateBy())) {
			throw new PermissionException(StateEnum.ERROR_BPMN_PERMISSION_TASK.getText());
		}
	}

	/** {@link #taskOperationVerify} for each of the comma-separated tasks. */
	public static void taskListOperationVerification(String taskIds, String actionKey, String userId) {
		for (String taskId : StringUtil.split(taskIds, ",")) {
			taskOperationVerify(taskId.trim(), actionKey, userId);
		}
	}
}
