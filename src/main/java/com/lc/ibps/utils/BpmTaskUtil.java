/*
 * Turns the values of a task action request into one IbpsTaskFinishCmd. When a single task id is
 * given, the task is looked up first so the command can carry its process instance id. A missing
 * task stops the build with NoTaskException before any value is set. The action values are then
 * copied onto the command as passed, and the caller's logging MDC is attached last.
 */
package com.lc.ibps.utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Builds the commands of task actions from the values of a request. */
public final class BpmTaskUtil {

	private BpmTaskUtil() {
	}

	/** The command of the action on one task ({@code taskId}) or on several ({@code taskIds}); an unknown single task is refused. */
	public static IbpsTaskFinishCmd getCmd(BpmDefineService bpmDefineService, BpmFormService bpmFormService, BpmTaskRepository bpmTaskRepository,
			BpmProcInstService bpmInstService, IBpmDefineReader bpmDefineReader, HttpServletRequest request, String taskId, String taskIds,
			String actionName, String actionAlias, String opinion, String data, String nodeUsers, String triggerMultiInstance, String triggerUsers,
			int version, Boolean directHandlerSign, String backHandMode, String destination, Map<String, Object> variableMap,
			boolean isSaveBusinessData, boolean ignorePermission, String signature) {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// Only a non-blank taskId triggers the lookup; with just taskIds given, the instance id
		// stays unset and none of the listed tasks is checked.
		if (StringUtil.isNotBlank(taskId)) {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (task == null) {
				// The message is the StateEnum text used as a format template, filled with the id
				// that was not found.
				throw new NoTaskException(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
			}
			cmd.setInstId(task.getProcInstId());
		}
		// taskId is set even when blank, so a blank single id reaches the command as it came in.
		cmd.setTaskId(taskId);
		cmd.setTaskIds(taskIds);
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);
		cmd.setOpinion(opinion);
		cmd.setBusData(data);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		cmd.setVersion(version);
		cmd.setDirectHandlerSign(directHandlerSign);
		cmd.setBackHandMode(backHandMode);
		cmd.setDestination(destination);
		cmd.setVariables(variableMap);
		cmd.setSaveBusinessData(isSaveBusinessData);
		cmd.setIgnorePermission(ignorePermission);
		cmd.setSignature(signature);
		// The snapshot is taken here on the calling thread, so the command keeps the logging
		// context of the request that built it.
		cmd.setMDC(LogUtil.getMDC());
		return cmd;
	}
}
