// Stand-in for the BPM engine's task manager service: ends the processes of tasks by hand.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * Ends the processes of tasks by hand ({@link TaskActionEngine#endProcessByTask}), one instance per transaction;
 * a second task of an instance ended in the same call is passed over. The users of the ended tasks would get a
 * message of the given types: this stand-in has no message service and logs it.
 */
@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmTaskManagerServiceImpl.class);

	private TaskActionEngine taskActionEngine;
	private BpmTaskRepository bpmTaskRepository;

	@Autowired
	public void setTaskActionEngine(TaskActionEngine taskActionEngine) {
		this.taskActionEngine = taskActionEngine;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Override
	public void endProcessForeachByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission) {
		end(taskIds, messageType, endReason, userId, ignorePermission, false);
	}

	@Override
	public void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission, boolean throwException,
			String ip) {
		end(taskIds, messageType, endReason, userId, ignorePermission, throwException);
	}

	private void end(String taskIds, String messageType, String endReason, String userId, boolean ignorePermission, boolean throwException) {
		if (StringUtil.isBlank(taskIds)) {
			return;
		}
		// The tasks closed with an instance ended earlier in this call.
		Set<String> closedTasks = new LinkedHashSet<String>();
		for (String raw : taskIds.split(",")) {
			String taskId = raw.trim();
			if (taskId.isEmpty()) {
				continue;
			}
			try {
				if (closedTasks.contains(taskId)) {
					LOGGER.debug("Task {} closed already with its instance", taskId);
					continue;
				}
				BpmTaskPo task = bpmTaskRepository.get(taskId);
				List<BpmTaskPo> instTasks = task == null ? new ArrayList<BpmTaskPo>() : bpmTaskRepository.findByInstId(task.getProcInstId());
				taskActionEngine.endProcessByTask(taskId, endReason, userId, ignorePermission);
				for (BpmTaskPo closed : instTasks) {
					closedTasks.add(closed.getId());
				}
				LOGGER.info("Process of task {} ended by {}: {} (message types {})", taskId, userId, endReason, messageType);
			} catch (RuntimeException e) {
				if (throwException) {
					throw e;
				}
				LOGGER.warn("Ending the process of task {} failed: {}", taskId, e.getMessage());
			}
		}
	}
}
