package com.lc.ibps.bpmn.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringJoiner;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/** Guards that one instance or task is handled by one action at a time, and checks of batches of tasks. */
public final class BpmUtil {

	private BpmUtil() {
	}

	/** A guard of instances (their ids) for single actions. */
	public static IHandlerValidator<UniqueHandlerValidation> validationForCount(BpmInstRepository bpmInstRepository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpmInst", "count", null, null);
	}

	/** A guard of tasks (their ids) for single actions. */
	public static IHandlerValidator<UniqueHandlerValidation> validationForCount(BpmTaskRepository bpmTaskRepository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpmTask", "count", null, null);
	}

	/** A guard of tasks (their ids) for batch actions. */
	public static IHandlerValidator<UniqueHandlerValidation> validationForBatch(BpmTaskRepository bpmTaskRepository) {
		return HandlerValidationUtil.createUniqueHandlerValidator2("bpmTask", "batch", null, null);
	}

	/** Takes the ids under the guard; refused when another run of the same guard holds one of them. */
	public static void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		HandlerValidationErrors errors = validator.validate(ids);
		if (errors.hasError()) {
			throw new HandlingTaskException(errors.getMessage());
		}
	}

	/** Refuses while the task's instance has open tasks at other nodes too (parallel or inclusive branches). */
	public static void validationBetweenParallelOrInclusiveGateway(String taskId) {
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		if (task != null && bpmTaskRepository.findByInstId(task.getProcInstId()).stream().anyMatch(other -> !task.getNodeId().equals(other.getNodeId()))) {
			throw new BaseException(StateEnum.ERROR_BPMN_TASK.getCode(), "The task is on a parallel or inclusive branch; it cannot go back to the starter");
		}
	}

	/**
	 * For "merge": the tasks that share instance and node with another open task (their node merges several tasks), to run
	 * after the others; unknown tasks go to the errors. Never null.
	 */
	public static Set<String> batchTask(String batchType, String[] taskIds, StringJoiner errors) {
		Set<String> merged = new LinkedHashSet<String>();
		BpmTaskRepository bpmTaskRepository = AppUtil.getBean(BpmTaskRepository.class);
		for (String taskId : taskIds == null || !"merge".equals(batchType) ? new String[0] : taskIds) {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (task == null) {
				errors.add(String.format(StateEnum.ERROR_BPMN_NO_TASK.getText(), taskId));
			} else if (bpmTaskRepository.findByInstIdAndNodeId(task.getProcInstId(), task.getNodeId()).size() > 1) {
				merged.add(taskId);
			}
		}
		return merged;
	}
}
