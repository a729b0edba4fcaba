// Stand-in for the BPM engine's instance core: starting instances, drafts, suspending and recovering them.
package com.lc.ibps.bpmn.engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.bpmn.api.cmd.ProcInstCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.NodeType;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * Starts instances and saves drafts, each in one transaction:
 * <ul>
 * <li>start: the instance is written running (a draft given by the command's instance id is taken over), created by
 * the current user; the business data is saved when the command says so (its record id is the business key); the
 * command's variables go to the runtime variables; an approval row records the start; then the flow goes on from the
 * start event (or to the command's destination): when the definition skips its first node, that node is recorded as
 * skipped and the flow goes on after it; each user node reached gets its task, an end event ends the instance;</li>
 * <li>draft: the instance is written in the draft state with its business data and variables, without tasks or
 * approval rows; starting it later takes it over.</li>
 * </ul>
 * While it works the command is registered in {@link BpmnContextUtil} under the instance id.
 */
@Component
public class ProcInstEngine {

	private BpmDefineRepository bpmDefineRepository;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private EngineRuntime runtime;
	private EngineBusinessData businessData;
	private ProcVariableStore procVariableStore;
	private EngineUsers engineUsers;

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
	public void setRuntime(EngineRuntime runtime) {
		this.runtime = runtime;
	}

	@Autowired
	public void setBusinessData(EngineBusinessData businessData) {
		this.businessData = businessData;
	}

	@Autowired
	public void setProcVariableStore(ProcVariableStore procVariableStore) {
		this.procVariableStore = procVariableStore;
	}

	@Autowired
	public void setEngineUsers(EngineUsers engineUsers) {
		this.engineUsers = engineUsers;
	}

	/** Starts an instance; answers it (its state {@code end} when the flow ended at once). */
	@Transactional(rollbackFor = Exception.class)
	public BpmInstPo start(ProcInstCmd cmd) {
		User user = requireUser();
		BpmInstPo draft = findDraft(cmd);
		BpmDefinePo definePo = resolveDefine(cmd, draft);
		EngineProcDefine define = runtime.requireDefine(definePo.getDefId());
		EngineNodeDefine start = define.getStartEvent();
		if (start == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The process " + define.getProcDefineKey() + " has no start event");
		}

		BpmInstPo inst = prepare(cmd, draft, definePo, define, user, ProcInstStatus.STATUS_RUNNING);
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		try {
			persist(inst, draft != null);
			procVariableStore.setVariables(inst.getId(), cmd.getVariables());
			runtime.recordDone(inst, start, ActionType.START.getKey(), user, null);

			List<EngineNodeDefine> targets;
			if (StringUtil.isNotBlank(cmd.getDestination())) {
				targets = new ArrayList<EngineNodeDefine>();
				targets.add(runtime.requireNode(define, cmd.getDestination()));
			} else {
				targets = runtime.targetsAfter(start);
				BpmDefineAttributes attributes = define.getBpmProcExtendDefine().getExtendAttributes();
				if (attributes != null && attributes.isSkipFirstNode()) {
					targets = skipFirstNodes(inst, targets, user);
				}
			}
			Map<String, List<String>> nodeUsers = runtime.parseNodeUsers(cmd.getNodeUsers());
			runtime.enter(inst, define, targets, nodeUsers, ActionType.START.getKey());
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
		return inst;
	}

	/** The first user nodes are done by the start itself: each is recorded as skipped, and the flow goes on after it. */
	private List<EngineNodeDefine> skipFirstNodes(BpmInstPo inst, List<EngineNodeDefine> firstTargets, User user) {
		List<EngineNodeDefine> targets = new ArrayList<EngineNodeDefine>();
		for (EngineNodeDefine target : firstTargets) {
			if (NodeType.USER_TASK.equals(target.getType())) {
				runtime.recordDone(inst, target, NodeStatus.SKIP.getKey(), user, null);
				for (EngineNodeDefine next : runtime.targetsAfter(target)) {
					if (!targets.contains(next)) {
						targets.add(next);
					}
				}
			} else if (!targets.contains(target)) {
				targets.add(target);
			}
		}
		return targets;
	}

	/** Saves a draft (a new one, or the draft the command's instance id names); answers it. */
	@Transactional(rollbackFor = Exception.class)
	public BpmInstPo saveDraft(ProcInstCmd cmd) {
		User user = requireUser();
		BpmInstPo draft = findDraft(cmd);
		BpmDefinePo definePo = resolveDefine(cmd, draft);
		EngineProcDefine define = runtime.requireDefine(definePo.getDefId());
		BpmInstPo inst = prepare(cmd, draft, definePo, define, user, ProcInstStatus.STATUS_DRAFT);
		BpmnContextUtil.setActionCmd(inst.getId(), cmd);
		try {
			persist(inst, draft != null);
			procVariableStore.setVariables(inst.getId(), cmd.getVariables());
		} finally {
			BpmnContextUtil.removeActionCmd(inst.getId());
		}
		return inst;
	}

	/** Suspends the instance of a task (or, without a task, of the engine instance id). */
	@Transactional(rollbackFor = Exception.class)
	public void suspend(String taskId, String bpmnInstId) {
		runtime.suspend(instOf(taskId, bpmnInstId));
	}

	/** Recovers the suspended instance of a task (or, without a task, of the engine instance id). */
	@Transactional(rollbackFor = Exception.class)
	public void recover(String taskId, String bpmnInstId) {
		runtime.recover(instOf(taskId, bpmnInstId));
	}

	private BpmInstPo instOf(String taskId, String bpmnInstId) {
		BpmTaskPo task = StringUtil.isBlank(taskId) ? null : bpmTaskRepository.get(taskId);
		BpmInstPo inst = null;
		if (task != null) {
			inst = bpmInstRepository.get(task.getProcInstId());
		} else if (StringUtil.isNotBlank(bpmnInstId)) {
			inst = bpmInstRepository.getByBpmnInstId(bpmnInstId);
		}
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), StringUtil.isBlank(taskId) ? bpmnInstId : taskId);
		}
		return inst;
	}

	private User requireUser() {
		User user = engineUsers.current();
		if (user == null || StringUtil.isBlank(user.getUserId())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "A process is started by a signed-in user; there is none");
		}
		return user;
	}

	/**
	 * The draft the command's instance id names, or null when it has none (or names no stored instance: the new one
	 * then takes that id). An instance past the draft state is refused: it was started already.
	 */
	private BpmInstPo findDraft(ProcInstCmd cmd) {
		String instId = cmd.getInstId();
		if (StringUtil.isBlank(instId)) {
			return null;
		}
		BpmInstPo inst = bpmInstRepository.get(instId);
		if (inst == null && bpmInstRepository.getHistoryById(instId) == null) {
			return null;
		}
		if (inst == null || !ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_APPROVED.getCode(), StateEnum.ERROR_BPMN_INST_APPROVED.getText(), instId);
		}
		return inst;
	}

	/** The definition to start: the command's id, else its key's, else the draft's; it must be deployed. */
	private BpmDefinePo resolveDefine(ProcInstCmd cmd, BpmInstPo draft) {
		BpmDefinePo define = null;
		String wanted = cmd.getProcDefId();
		if (StringUtil.isNotBlank(wanted)) {
			define = bpmDefineRepository.get(wanted);
		} else if (StringUtil.isNotBlank(cmd.getFlowKey())) {
			wanted = cmd.getFlowKey();
			define = bpmDefineRepository.getByDefKey(wanted);
		} else if (draft != null) {
			wanted = draft.getProcDefId();
			define = bpmDefineRepository.get(wanted);
		}
		if (define == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getCode(), String.format(StateEnum.ERROR_BPMN_NOT_EXISTED_KEY.getText(), wanted), wanted);
		}
		if (!BpmDefinePo.STATUS_DEPLOY.equals(define.getStatus())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The process definition [" + define.getDefKey() + "] is not deployed (" + define.getStatus() + ")");
		}
		return define;
	}

	/** The instance row for the command (the draft's, or a new one), not stored yet; the business data is saved. */
	private BpmInstPo prepare(ProcInstCmd cmd, BpmInstPo draft, BpmDefinePo definePo, EngineProcDefine define, User user, ProcInstStatus status) {
		Date now = new Date();
		BpmInstPo inst = draft;
		if (inst == null) {
			inst = new BpmInstPo();
			inst.setId(StringUtil.isNotBlank(cmd.getInstId()) ? cmd.getInstId() : UniqueIdUtil.getId());
			inst.setCreateBy(user.getUserId());
			inst.setCreator(user.getFullname());
			inst.setIsForbidden(0);
			inst.setTenantId(TenantContext.getCurrentTenantId());
		}
		inst.setProcDefId(definePo.getDefId());
		inst.setProcDefKey(define.getProcDefineKey());
		inst.setProcDefName(define.getName());
		inst.setBpmnDefId(define.getBpmnDefId());
		if (StringUtil.isBlank(inst.getBpmnInstId())) {
			inst.setBpmnInstId(UniqueIdUtil.getId());
		}
		String formKey = innerFormKey(define, definePo);
		inst.setFormKey(formKey);

		String bizKey = StringUtil.isNotBlank(cmd.getBusinessKey()) ? cmd.getBusinessKey() : inst.getBizKey();
		if (cmd.isSaveBusinessData() && StringUtil.isNotBlank(cmd.getBusData()) && StringUtil.isNotBlank(formKey)) {
			bizKey = businessData.save(formKey, bizKey, cmd.getBusData());
		}
		inst.setBizKey(bizKey);

		if (StringUtil.isNotBlank(cmd.getSubject())) {
			inst.setSubject(cmd.getSubject());
		} else if (StringUtil.isBlank(inst.getSubject())) {
			inst.setSubject(define.getName() + "-" + (StringUtil.isNotBlank(user.getFullname()) ? user.getFullname() : user.getUserId()) + "-"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
		}
		inst.setStatus(status.getKey());
		// A start counts from now, also for a draft saved earlier.
		if (draft == null || ProcInstStatus.STATUS_RUNNING.equals(status)) {
			inst.setCreateTime(now);
		}
		inst.setUpdateBy(user.getUserId());
		inst.setUpdateTime(now);

		cmd.setInstId(inst.getId());
		cmd.setProcDefId(definePo.getDefId());
		cmd.setBusinessKey(bizKey);
		if (StringUtil.isBlank(cmd.getSubject())) {
			cmd.setSubject(inst.getSubject());
		}
		return inst;
	}

	/** The key of the definition's global form when it is an inner form (bound to a business object), else null. */
	private static String innerFormKey(EngineProcDefine define, BpmDefinePo definePo) {
		IExtForm form = define.getBpmProcExtendDefine() == null ? null : define.getBpmProcExtendDefine().getGlobalForm();
		if (form != null) {
			return FormCategory.INNER.equals(form.getType()) && StringUtil.isNotBlank(form.getFormValue()) ? form.getFormValue() : null;
		}
		return StringUtil.isNotBlank(definePo.getFormKey()) ? definePo.getFormKey() : null;
	}

	private void persist(BpmInstPo inst, boolean stored) {
		if (stored) {
			bpmInstRepository.update(inst);
		} else {
			bpmInstRepository.create(inst);
		}
	}
}
