// Stand-in for the BPM engine's task reader: open tasks by id.
package com.lc.ibps.bpmn.engine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Reads the open tasks ({@code ibps_bpm_task}); a handled task is deleted there, so it reads as null. */
@Service
public class BpmTaskServiceImpl implements BpmTaskService {

	private BpmTaskRepository bpmTaskRepository;

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Override
	public IBpmTask getByTaskId(String taskId) {
		return StringUtil.isBlank(taskId) ? null : bpmTaskRepository.get(taskId);
	}
}
