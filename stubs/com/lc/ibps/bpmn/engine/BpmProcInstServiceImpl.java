// Stand-in for the BPM engine's process-instance service: starts, drafts, suspends and recovers instances.
package com.lc.ibps.bpmn.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.entity.ContextBaseModelVo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.DefaultActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmInstUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * Starts instances (taking over the draft the command names), saves drafts, suspends and recovers instances, one
 * transaction each; the {@code *Async} methods do the same on {@link EngineAsyncRunner}.
 */
@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {

	private TransactionTemplate transactionTemplate;
	private EngineAsyncRunner asyncRunner;
	private EngineRuntime runtime;
	private BpmFormServiceImpl bpmFormService;
	private BpmDefineRepository bpmDefineRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private IBoInstanceService boInstanceService;

	@Autowired
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionTemplate = new TransactionTemplate(transactionManager);
	}

	@Autowired
	public void setAsyncRunner(EngineAsyncRunner asyncRunner) {
		this.asyncRunner = asyncRunner;
	}

	@Autowired
	public void setRuntime(EngineRuntime runtime) {
		this.runtime = runtime;
	}

	@Autowired
	public void setBpmFormService(BpmFormServiceImpl bpmFormService) {
		this.bpmFormService = bpmFormService;
	}

	@Autowired
	public void setBpmDefineRepository(BpmDefineRepository bpmDefineRepository) {
		this.bpmDefineRepository = bpmDefineRepository;
	}

	@Autowired
	public void setBpmInstRepository(BpmInstRepository bpmInstRepository) {
		this.bpmInstRepository = bpmInstRepository;
	}

	@Autowired
	public void setBpmTaskRepository(BpmTaskRepository bpmTaskRepository) {
		this.bpmTaskRepository = bpmTaskRepository;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Override
	public IBpmProcInst startProcInst(ProcInstCmd cmd) {
		return transactionTemplate.execute(status -> write(cmd, ProcInstStatus.STATUS_RUNNING));
	}

	@Override
	public void startProcInstAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException) {
		asyncRunner.run("start of " + cmd.getFlowKey(), contextVo, mdcOf(cmd), cmd, throwException, () -> startProcInst(cmd));
	}

	@Override
	public List<IBpmProcInst> startProcInsts(List<ProcInstCmd> cmds) {
		return startProcInstsExector(cmds, true);
	}

	@Override
	public void startProcInstsAsync(ContextBaseModelVo contextVo, HttpServletRequest request, BoDefPo boDef, String[] ids, String saveType, String defKey,
			boolean throwException) {
		asyncRunner.run("start of " + defKey, contextVo, null, defKey, throwException, () -> {
			for (String id : ids) {
				IbpsProcInstCmd cmd = null;
				try {
					cmd = busDataCmd(boDef, id, saveType, defKey);
					if (!asyncRunner.queued("start of " + defKey, cmd)) {
						startProcInst(cmd);
					}
				} catch (RuntimeException e) {
					asyncRunner.failed("start of " + defKey, cmd == null ? id : cmd, throwException, e);
				}
			}
		});
	}

	/** The start command of a stored business data record (not saved again). */
	private IbpsProcInstCmd busDataCmd(BoDefPo boDef, String id, String saveType, String defKey) {
		BpmInstUtil.isStarted(bpmInstRepository, id, defKey);
		APIResult<DataObjectModel> data = boInstanceService.getDataObject(saveType, id, boDef.getCode(), boDef.getVersion());
		if (!data.isSuccess()) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business data " + id + " could not be read: " + data.getCause());
		}
		IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setActionName(ActionType.START.getKey());
		cmd.setFlowKey(defKey);
		cmd.setBusinessKey(id);
		cmd.setBusData(data.getData().getData());
		cmd.setSaveBusinessData(false);
		return cmd;
	}

	@Override
	public List<IBpmProcInst> startProcInstsExector(List<ProcInstCmd> cmds, boolean throwException) {
		List<IBpmProcInst> insts = new ArrayList<IBpmProcInst>();
		if (throwException) {
			EngineRuntime.each(cmds, true, cmd -> insts.add(startProcInst(cmd)));
		} else {
			asyncRunner.each("start", cmds, false, cmd -> insts.add(startProcInst(cmd)));
		}
		return insts;
	}

	@Override
	public IBpmProcInst saveDraft(ProcInstCmd cmd) {
		return transactionTemplate.execute(status -> write(cmd, ProcInstStatus.STATUS_DRAFT));
	}

	@Override
	public void saveDraftAsync(ContextBaseModelVo contextVo, ProcInstCmd cmd, boolean throwException) {
		asyncRunner.run("draft of " + cmd.getFlowKey(), contextVo, mdcOf(cmd), cmd, throwException, () -> saveDraft(cmd));
	}

	@Override
	public void suspendProcInst(String taskId, String bpmnInstId) {
		transactionTemplate.executeWithoutResult(status -> setState(taskId, bpmnInstId, ProcInstStatus.STATUS_RUNNING, ProcInstStatus.STATUS_SUSPEND));
	}

	@Override
	public void suspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException) {
		Object subject = StringUtil.isBlank(taskId) ? bpmnInstId : stateCmd(taskId, ActionType.SUSPEND);
		asyncRunner.run("suspension from " + ip, contextVo, null, subject, throwException, () -> suspendProcInst(taskId, bpmnInstId));
	}

	@Override
	public void recoverProcInst(String taskId, String bpmnInstId) {
		transactionTemplate.executeWithoutResult(status -> setState(taskId, bpmnInstId, ProcInstStatus.STATUS_SUSPEND, ProcInstStatus.STATUS_RUNNING));
	}

	@Override
	public void recoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskId, String bpmnInstId, boolean throwException) {
		Object subject = StringUtil.isBlank(taskId) ? bpmnInstId : stateCmd(taskId, ActionType.RECOVER);
		asyncRunner.run("recovery from " + ip, contextVo, null, subject, throwException, () -> recoverProcInst(taskId, bpmnInstId));
	}

	@Override
	public void batchSuspendProcInst(String taskIds, boolean throwException, String ip) {
		EngineRuntime.each(EngineRuntime.split(taskIds), throwException, id -> suspendProcInst(id, null));
	}

	@Override
	public void batchSuspendProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException) {
		List<IbpsTaskFinishCmd> cmds = stateCmds(taskIds, ActionType.SUSPEND);
		asyncRunner.run("suspension from " + ip, contextVo, null, cmds, throwException,
				() -> asyncRunner.each("suspension from " + ip, cmds, throwException, cmd -> suspendProcInst(cmd.getTaskId(), null)));
	}

	@Override
	public void batchRecoverProcInst(String taskIds, boolean throwException, String ip) {
		EngineRuntime.each(EngineRuntime.split(taskIds), throwException, id -> recoverProcInst(id, null));
	}

	@Override
	public void batchRecoverProcInstAsync(String ip, ContextBaseModelVo contextVo, String taskIds, boolean throwException) {
		List<IbpsTaskFinishCmd> cmds = stateCmds(taskIds, ActionType.RECOVER);
		asyncRunner.run("recovery from " + ip, contextVo, null, cmds, throwException,
				() -> asyncRunner.each("recovery from " + ip, cmds, throwException, cmd -> recoverProcInst(cmd.getTaskId(), null)));
	}

	/** The task command that suspends or recovers the instance of a task: what a failure (or the async task pipeline) records to run it again. */
	private static IbpsTaskFinishCmd stateCmd(String taskId, ActionType action) {
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setActionName(action.getKey());
		cmd.setTaskId(taskId);
		cmd.setIgnorePermission(true);
		return cmd;
	}

	private static List<IbpsTaskFinishCmd> stateCmds(String taskIds, ActionType action) {
		List<IbpsTaskFinishCmd> cmds = new ArrayList<IbpsTaskFinishCmd>();
		EngineRuntime.split(taskIds).forEach(taskId -> cmds.add(stateCmd(taskId, action)));
		return cmds;
	}

	private static Map<String, String> mdcOf(ProcInstCmd cmd) {
		return cmd instanceof DefaultActionCmd ? ((DefaultActionCmd) cmd).getMDC() : null;
	}

	private BpmInstPo write(ProcInstCmd cmd, ProcInstStatus status) {
		User user = ContextUtil.getCurrentUser();
		if (user == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "A process is started by a signed-in user; there is none");
		}
		BpmInstPo draft = findDraft(cmd.getInstId());
		EngineProcDefine define = runtime.requireDefine(deployedDefine(cmd).getDefId());
		BpmInstPo inst = prepare(cmd, draft, define, user, status);
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		try {
			if (draft != null) {
				bpmInstRepository.update(inst);
			} else {
				bpmInstRepository.create(inst);
			}
			runtime.setVariables(inst.getId(), cmd.getVariables());
			if (ProcInstStatus.STATUS_RUNNING.equals(status)) {
				EngineNodeDefine start = define.getStartEvent();
				runtime.recordDone(inst, start, null, ActionType.START.getKey(), user.getUserId(), user.getUserId(), null);
				List<EngineNodeDefine> targets = runtime.targets(define, start, cmd.getDestination());
				boolean skip = StringUtil.isBlank(cmd.getDestination()) && define.getExtendAttributes().isSkipFirstNode();
				runtime.enter(inst, skip ? skipFirstNodes(inst, targets, user.getUserId()) : targets, cmd.getNodeUsers(), ActionType.START.getKey());
			}
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
		return inst;
	}

	/** The first user nodes are recorded as skipped; the flow goes on after them. */
	private Set<EngineNodeDefine> skipFirstNodes(BpmInstPo inst, List<EngineNodeDefine> firstTargets, String userId) {
		Set<EngineNodeDefine> targets = new LinkedHashSet<EngineNodeDefine>();
		for (EngineNodeDefine target : firstTargets) {
			if (NodeType.USER_TASK.equals(target.getType())) {
				runtime.recordDone(inst, target, null, NodeStatus.SKIP.getKey(), userId, userId, null);
				targets.addAll(runtime.targetsAfter(target));
			} else {
				targets.add(target);
			}
		}
		return targets;
	}

	/** Moves the instance of a task (or, without one, of the engine instance id) from one state to another. */
	private void setState(String taskId, String bpmnInstId, ProcInstStatus from, ProcInstStatus to) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		BpmInstPo inst = task != null ? bpmInstRepository.get(task.getProcInstId()) : bpmInstRepository.getByBpmnInstId(bpmnInstId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), StringUtil.isBlank(taskId) ? bpmnInstId : taskId);
		}
		runtime.setState(inst, task, from, to);
	}

	/** The draft of that id, or null when none is stored (a new instance takes the id); a started one is refused. */
	private BpmInstPo findDraft(String instId) {
		BpmInstPo inst = bpmInstRepository.get(instId);
		if (inst == null && bpmInstRepository.getHistoryById(instId) == null) {
			return null;
		}
		if (inst == null || !ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), instId);
		}
		return inst;
	}

	private BpmDefinePo deployedDefine(ProcInstCmd cmd) {
		boolean byId = StringUtil.isNotBlank(cmd.getProcDefId());
		String wanted = byId ? cmd.getProcDefId() : cmd.getFlowKey();
		BpmDefinePo define = byId ? bpmDefineRepository.get(wanted) : bpmDefineRepository.getByDefKey(wanted);
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), wanted), wanted);
		}
		if (!BpmDefinePo.STATUS_DEPLOY.equals(define.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The process definition [" + define.getDefKey() + "] is not deployed (" + define.getStatus() + ")");
		}
		return define;
	}

	/** The instance row (the draft's, or a new one), not stored yet; its business data is saved. */
	private BpmInstPo prepare(ProcInstCmd cmd, BpmInstPo draft, EngineProcDefine define, User user, ProcInstStatus status) {
		Date now = new Date();
		BpmInstPo inst = draft;
		if (inst == null) {
			inst = new BpmInstPo();
			inst.setId(StringUtil.isNotBlank(cmd.getInstId()) ? cmd.getInstId() : UniqueIdUtil.getId());
			inst.setBpmnInstId(UniqueIdUtil.getId());
			inst.setCreateBy(user.getUserId());
			inst.setCreator(user.getFullname());
			inst.setIsForbidden(0);
			inst.setTenantId(TenantContext.getCurrentTenantId());
		}
		inst.setProcDefId(define.getProcDefineId());
		inst.setProcDefKey(define.getProcDefineKey());
		inst.setProcDefName(define.getName());
		inst.setBpmnDefId(define.getBpmnDefId());
		inst.setFormKey(define.getInnerFormKey());
		String bizKey = StringUtil.isNotBlank(cmd.getBusinessKey()) ? cmd.getBusinessKey() : inst.getBizKey();
		if (cmd.isSaveBusinessData() && StringUtil.isNotBlank(cmd.getBusData()) && inst.getFormKey() != null) {
			bizKey = bpmFormService.save(inst.getFormKey(), bizKey, cmd.getBusData());
		}
		inst.setBizKey(bizKey);
		if (StringUtil.isNotBlank(cmd.getSubject())) {
			inst.setSubject(cmd.getSubject());
		} else if (StringUtil.isBlank(inst.getSubject())) {
			inst.setSubject(define.getName() + "-" + user.getFullname() + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
		}
		inst.setStatus(status.getKey());
		if (draft == null || ProcInstStatus.STATUS_RUNNING.equals(status)) {
			inst.setCreateTime(now);
		}
		inst.setUpdateBy(user.getUserId());
		inst.setUpdateTime(now);
		cmd.setInstId(inst.getId());
		cmd.setProcDefId(define.getProcDefineId());
		cmd.setBusinessKey(bizKey);
		return inst;
	}
}
