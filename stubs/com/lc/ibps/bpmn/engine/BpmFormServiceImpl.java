// Stand-in for the BPM engine's form service: which form a start or an instance shows, and its data.
package com.lc.ibps.bpmn.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.service.FormStore;

/**
 * The forms of processes. A definition's form is its global form (the start event's form key): an inner form is
 * described by the form service (id, name, source and its fields as the form data); a URL or frame form by its URL. An
 * instance shows the form it was started with. The data of an instance's form are its business record and the field
 * rights of the user at the node of his open task (the start node's when he holds none).
 */
@Service
public class BpmFormServiceImpl implements BpmFormService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private BpmDefineReaderImpl bpmDefineReader;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmBoServiceImpl bpmBoService;
	private BpmApprovalServiceImpl bpmApprovalService;
	private EngineRuntime runtime;
	private IFormRightsMgrService formRightsMgrService;
	private FormStore formStore;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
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
	public void setBpmBoService(BpmBoServiceImpl bpmBoService) {
		this.bpmBoService = bpmBoService;
	}

	@Autowired
	public void setBpmApprovalService(BpmApprovalServiceImpl bpmApprovalService) {
		this.bpmApprovalService = bpmApprovalService;
	}

	@Autowired
	public void setRuntime(EngineRuntime runtime) {
		this.runtime = runtime;
	}

	@Autowired
	public void setFormRightsMgrService(IFormRightsMgrService formRightsMgrService) {
		this.formRightsMgrService = formRightsMgrService;
	}

	/** The form service's own description of its forms (absent: inner forms are known by their key only). */
	@Autowired(required = false)
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Override
	public IFormModel getByDefId(String defId, String proInstId) {
		BpmInstPo inst = findInst(proInstId);
		if (inst != null && StringUtil.isNotBlank(inst.getFormKey())) {
			return innerForm(inst.getFormKey());
		}
		EngineProcDefine define = bpmDefineReader.getProcDefine(StringUtil.isNotBlank(defId) ? defId : inst == null ? null : inst.getProcDefId());
		IExtForm form = define == null || define.getBpmProcExtendDefine() == null ? null : define.getBpmProcExtendDefine().getGlobalForm();
		if (form == null || StringUtil.isBlank(form.getFormValue())) {
			return null;
		}
		if (FormCategory.INNER.equals(form.getType())) {
			return innerForm(form.getFormValue());
		}
		return new EngineFormModel(form.getType(), null, form.getFormValue(), form.getFormValue(), null, null);
	}

	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		BpmInstPo inst = requireInst(instId);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("instId", inst.getId());
		attributes.put("defId", inst.getProcDefId());
		attributes.put("defKey", inst.getProcDefKey());
		attributes.put("bizKey", inst.getBizKey());
		attributes.put("subject", inst.getSubject());
		attributes.put("status", inst.getStatus());
		attributes.put("isEnd", isEnded(inst));
		BpmTaskPo task = userTask(inst, userId);
		attributes.put("taskId", task == null ? null : task.getId());
		attributes.put("nodeId", task == null ? null : task.getNodeId());
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("formModel", getByDefId(inst.getProcDefId(), inst.getId()));
		map.put("attributes", attributes);
		return map;
	}

	/**
	 * Puts into {@code attributes} the business record ({@code boData}, its JSON data), the form data given
	 * ({@code formData}) and the user's field rights ({@code permissions}, for an inner form) at the node of the task
	 * (given, else the user's open task of the instance, else the start event).
	 */
	@Override
	public Map<String, Object> getFormInstData(String taskId, String instId, String userId, String formData, Map<String, Object> attributes) {
		Map<String, Object> attrs = attributes == null ? new LinkedHashMap<String, Object>() : attributes;
		BpmInstPo inst = requireInst(instId);
		DataObjectModel data = bpmBoService.getDataByInst(inst);
		attrs.put("boData", data == null ? null : data.getData());
		attrs.put("formData", formData);
		IFormModel form = getByDefId(inst.getProcDefId(), inst.getId());
		if (form != null && FormCategory.INNER.equals(form.getType())) {
			BpmTaskPo task = StringUtil.isNotBlank(taskId) ? bpmTaskRepository.get(taskId) : userTask(inst, userId);
			String nodeId = task != null ? task.getNodeId() : startNodeId(inst.getProcDefId());
			Map<String, String> rights = new LinkedHashMap<String, String>();
			rights.put("flowKey", inst.getProcDefKey());
			rights.put("nodeId", nodeId);
			APIResult<String> permission = formRightsMgrService.getPermission2(new FormPermissionVo(form.getFormSource(), userId, form.getKey(), rights));
			if (permission == null || !permission.isSuccess()) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The field rights of the form " + form.getKey() + " are unknown: "
						+ (permission == null ? "" : permission.getCause()));
			}
			attrs.put("permissions", permission.getData());
		}
		return attrs;
	}

	/** The approval history of the instance ({@code history}, names filled in) and its rows with an opinion ({@code opinions}). */
	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		List<IBpmTaskApproval> history = bpmApprovalService.setAuditorInfo(bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId), true);
		List<IBpmTaskApproval> opinions = new ArrayList<IBpmTaskApproval>();
		for (IBpmTaskApproval approval : history) {
			if (StringUtil.isNotBlank(approval.getOpinion())) {
				opinions.add(approval);
			}
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("defId", defId);
		map.put("instId", instId);
		map.put("opinions", opinions);
		map.put("history", history);
		return map;
	}

	/** The inner form of that key, described by the form service when it knows it. */
	private IFormModel innerForm(String formKey) {
		FormStore.FormDef def = formStore == null ? null : formStore.getByKey(formKey);
		if (def == null) {
			return new EngineFormModel(FormCategory.INNER, formKey, formKey, formKey, null, null);
		}
		String formData;
		try {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("fields", def.getFields());
			formData = MAPPER.writeValueAsString(data);
		} catch (Exception e) {
			formData = null;
		}
		return new EngineFormModel(FormCategory.INNER, def.getId(), def.getKey(), def.getName(), def.getFormSource(), formData);
	}

	private BpmInstPo findInst(String instId) {
		if (StringUtil.isBlank(instId)) {
			return null;
		}
		BpmInstPo inst = bpmInstRepository.get(instId);
		return inst != null ? inst : bpmInstRepository.getHistoryById(instId);
	}

	private BpmInstPo requireInst(String instId) {
		BpmInstPo inst = findInst(instId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), instId);
		}
		return inst;
	}

	private static boolean isEnded(BpmInstPo inst) {
		return ProcInstStatus.STATUS_END.getKey().equals(inst.getStatus()) || ProcInstStatus.STATUS_MANUAL_END.getKey().equals(inst.getStatus());
	}

	/** The user's open task of the instance, or null. */
	private BpmTaskPo userTask(BpmInstPo inst, String userId) {
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
			if (runtime.holds(task, userId)) {
				return task;
			}
		}
		return null;
	}

	private String startNodeId(String defId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		EngineNodeDefine start = define == null ? null : define.getStartEvent();
		return start == null ? null : start.getNodeId();
	}
}
