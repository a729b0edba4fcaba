package com.lc.ibps.bpmn.domain;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.repository.JdbcRepository;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.constants.BpmnAsyncStatus;
import com.lc.ibps.bpmn.persistence.entity.BpmExecErrPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecParamsPo;
import com.lc.ibps.bpmn.repository.BpmExecErrRepository;
import com.lc.ibps.bpmn.repository.BpmExecParamsRepository;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * The recorded process actions: an asynchronous start or task action that failed (or waits to be run) is kept
 * as a {@link BpmExecErrPo} with its command ({@link BpmExecParamsPo}, same id), so that it can be run again.
 * The engine records failures with {@link #record}; {@link #execute} runs a record's command again; the async
 * jobs reschedule ({@link #retry}) and recover ({@link #recoverExecStatus}) records.
 */
@Service
public class BpmExecErr extends AbstractDomain<BpmExecErrPo> {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmExecErr.class);

	/** {@code errType} of an instance action. */
	public static final String ERR_TYPE_INST = "bpmInst";
	/** {@code errType} of a task action. */
	public static final String ERR_TYPE_TASK = "task";
	/** {@code actionType}: start an instance ({@link IbpsProcInstCmd}). */
	public static final String ACTION_START_PROC_INST = "startProcInst";
	/** {@code actionType}: save a draft ({@link IbpsProcInstCmd}). */
	public static final String ACTION_SAVE_DRAFT = "saveDraft";
	/** {@code actionType}: run the action on one task ({@link IbpsTaskFinishCmd}). */
	public static final String ACTION_FINISH_TASK = "finishTask";
	/** {@code actionType}: run the action on each task of a batch ({@link IbpsTaskFinishCmd}). */
	public static final String ACTION_FINISH_TASKS = "finishTasks";

	private BpmExecErrRepository bpmExecErrRepository;
	private BpmExecParamsRepository bpmExecParamsRepository;
	private BpmProcInstService bpmProcInstService;
	private BpmTaskActionService bpmTaskActionService;
	private IPartyUserService partyUserService;

	@Autowired
	public void setBpmExecErrRepository(BpmExecErrRepository bpmExecErrRepository) {
		this.bpmExecErrRepository = bpmExecErrRepository;
	}

	@Autowired
	public void setBpmExecParamsRepository(BpmExecParamsRepository bpmExecParamsRepository) {
		this.bpmExecParamsRepository = bpmExecParamsRepository;
	}

	/** Lazy: the engine records its failures here, so it needs this bean too. */
	@Autowired
	public void setBpmProcInstService(@Lazy BpmProcInstService bpmProcInstService) {
		this.bpmProcInstService = bpmProcInstService;
	}

	/** Lazy: the engine records its failures here, so it needs this bean too. */
	@Autowired
	public void setBpmTaskActionService(@Lazy BpmTaskActionService bpmTaskActionService) {
		this.bpmTaskActionService = bpmTaskActionService;
	}

	@Autowired
	public void setPartyUserService(IPartyUserService partyUserService) {
		this.partyUserService = partyUserService;
	}

	@Override
	protected JdbcRepository<BpmExecErrPo> getRepository() {
		return bpmExecErrRepository;
	}

	/**
	 * Saves a record, stamping the change. A stored record keeps its creation time, tenant and user when the
	 * given one has none; a new record gets now, the current tenant and the current user.
	 */
	@Override
	public void save(BpmExecErrPo po) {
		Date now = new Date();
		BpmExecErrPo stored = StringUtil.isBlank(po.getId()) ? null : bpmExecErrRepository.get(po.getId());
		if (stored != null) {
			if (po.getCreateTime() == null) {
				po.setCreateTime(stored.getCreateTime());
			}
			if (StringUtil.isBlank(po.getTenantId())) {
				po.setTenantId(stored.getTenantId());
			}
			if (StringUtil.isBlank(po.getCreateBy())) {
				po.setCreateBy(stored.getCreateBy());
			}
		}
		if (po.getCreateTime() == null) {
			po.setCreateTime(now);
		}
		if (StringUtil.isBlank(po.getTenantId())) {
			po.setTenantId(TenantContext.getCurrentTenantId());
		}
		if (StringUtil.isBlank(po.getCreateBy())) {
			po.setCreateBy(ContextUtil.getCurrentUserId());
		}
		po.setUpdateTime(now);
		super.save(po);
	}

	@Override
	public void delete(String id) {
		deleteByIds(id);
	}

	/** Deletes the records and their stored commands. */
	@Override
	@Transactional
	public void deleteByIds(String... ids) {
		if (BeanUtils.isEmpty(ids)) {
			return;
		}
		bpmExecParamsRepository.deleteByIds(ids);
		super.deleteByIds(ids);
	}

	/**
	 * Records a process action with the command that runs it again: the record as given (status, codes and
	 * message included; defaults as in {@link #save}), and the command as JSON under the record's id.
	 *
	 * @return the stored record (with its id)
	 */
	@Transactional
	public BpmExecErrPo record(BpmExecErrPo po, ActionCmd cmd) {
		save(po);
		BpmExecParamsPo params = new BpmExecParamsPo();
		params.setId(po.getId());
		params.setParams(cmd == null ? null : JacksonUtil.toJson(cmd));
		params.setCreateTime(po.getCreateTime());
		bpmExecParamsRepository.save(params);
		return po;
	}

	/**
	 * Records a process action, for the engine: a {@code FAILURE} record of the action ({@code errType}
	 * {@value #ERR_TYPE_INST} or {@value #ERR_TYPE_TASK}; {@code actionType} one of the {@code ACTION_*} values)
	 * with the state code and cause of the exception, or without a cause a {@code PENDDING} one for the async task
	 * pipeline, and the command that runs it.
	 *
	 * @return the stored record (with its id)
	 */
	@Transactional
	public BpmExecErrPo record(String errType, String actionType, ActionCmd cmd, String procDefId, String proInstId, String taskId,
			String subject, Throwable cause) {
		BpmExecErrPo po = new BpmExecErrPo();
		po.setErrType(errType);
		po.setActionType(actionType);
		po.setProcDefId(procDefId);
		po.setProInstId(proInstId);
		po.setTaskId(taskId);
		po.setSubject(subject);
		po.setStatus((cause == null ? BpmnAsyncStatus.PENDDING : BpmnAsyncStatus.FAILURE).getValue());
		if (cause != null) {
			po.setRetCode(cause instanceof BaseException ? ((BaseException) cause).getState() : StateEnum.ERROR.getCode());
			po.setRetMsg(ExceptionUtil.analysisCause(cause));
		}
		po.setRepeatTimes(0);
		return record(po, cmd);
	}

	/**
	 * Runs a record's stored command again, synchronously, through the engine, as the user who asked for it (the
	 * current user when that user is unknown): {@value #ACTION_START_PROC_INST} and {@value #ACTION_SAVE_DRAFT}
	 * through {@link BpmProcInstService}, {@value #ACTION_FINISH_TASK} and {@value #ACTION_FINISH_TASKS} through
	 * {@link BpmTaskActionService}. A failure is thrown; the record itself is left to the caller.
	 */
	public void execute(BpmExecErrPo po) {
		BpmExecParamsPo params = bpmExecParamsRepository.get(po.getId());
		if (params == null || StringUtil.isBlank(params.getParams())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "No command is stored for the record " + po.getId());
		}
		String action = po.getActionType();
		ContextBaseModelVo previous = ContextUtil.getContextVo();
		boolean switched = runAs(po.getCreateBy());
		try {
			if (ACTION_START_PROC_INST.equalsIgnoreCase(action)) {
				bpmProcInstService.startProcInst(JacksonUtil.getDTO(params.getParams(), IbpsProcInstCmd.class));
			} else if (ACTION_SAVE_DRAFT.equalsIgnoreCase(action)) {
				bpmProcInstService.saveDraft(JacksonUtil.getDTO(params.getParams(), IbpsProcInstCmd.class));
			} else if (ACTION_FINISH_TASK.equalsIgnoreCase(action)) {
				bpmTaskActionService.finishTask(JacksonUtil.getDTO(params.getParams(), IbpsTaskFinishCmd.class));
			} else if (ACTION_FINISH_TASKS.equalsIgnoreCase(action)) {
				bpmTaskActionService.finishTasks(JacksonUtil.getDTO(params.getParams(), IbpsTaskFinishCmd.class), true);
			} else {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The action " + action + " of the record " + po.getId() + " cannot be run again");
			}
		} finally {
			if (switched) {
				ContextUtil.setContextVo(previous);
			}
		}
	}

	/** Makes the given user the current one when it is somebody else and known; whether the user was switched. */
	private boolean runAs(String userId) {
		if (StringUtil.isBlank(userId) || userId.equals(ContextUtil.getCurrentUserId())) {
			return false;
		}
		APIResult<PartyUserPo> user = partyUserService.get(userId);
		if (user == null || !user.isSuccess() || user.getData() == null) {
			return false;
		}
		ContextUtil.setCurrentUser(user.getData());
		return true;
	}

	/**
	 * Nothing to evict: the records are not cached; every read goes to the table. Kept for the status restore,
	 * which calls it with the ids whose status it changed.
	 */
	public void evict(List<String> ids) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Exec-error records changed (not cached): {}", ids);
		}
	}

	/**
	 * Gives the records still being executed ({@code EXECUTING}) since before the cutoff, i.e. whose last change
	 * is older, the given status and cause: their run was interrupted.
	 */
	public void recoverExecStatus(Date before, BpmnAsyncStatus status, String cause) {
		int count = bpmExecErrRepository.updateStatusBefore(BpmnAsyncStatus.EXECUTING.getValue(), before, status.getValue(), cause, new Date());
		if (count > 0 && LOGGER.isInfoEnabled()) {
			LOGGER.info("{} interrupted exec-error records set to {}", count, status);
		}
	}

	/**
	 * Stores the rescheduling of records to be tried again: each record's status and creation time as given (the
	 * async reader takes pending records up by their creation time).
	 */
	public void retry(List<BpmExecErrPo> pos) {
		if (BeanUtils.isEmpty(pos)) {
			return;
		}
		Date now = new Date();
		for (BpmExecErrPo po : pos) {
			if (po == null || StringUtil.isBlank(po.getId())) {
				continue;
			}
			bpmExecErrRepository.updateSchedule(po.getId(), po.getStatus(), po.getCreateTime(), now);
		}
	}
}
