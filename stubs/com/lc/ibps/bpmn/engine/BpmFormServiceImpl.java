// Stand-in for the BPM engine's form and business-object services: the forms of processes and their business data.
package com.lc.ibps.bpmn.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.service.FormStore;

/** The forms of processes with the user's field rights, and their business data (the inner form's record of the business key). */
@Service
public class BpmFormServiceImpl implements BpmFormService, BpmBoService {

	private static final String SAVE_TYPE = "table";

	private BpmDefineReaderImpl bpmDefineReader;
	private BpmInstRepository bpmInstRepository;
	private BpmTaskRepository bpmTaskRepository;
	private BpmApprovalServiceImpl bpmApprovalService;
	private EngineRuntime runtime;
	private IFormRightsMgrService formRightsMgrService;
	private FormStore formStore;
	private IBoDefService boDefService;
	private IBoInstanceService boInstanceService;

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

	@Autowired
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Autowired
	public void setBoDefService(IBoDefService boDefService) {
		this.boDefService = boDefService;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	@Override
	public IFormModel getByDefId(String defId, String proInstId) {
		BpmInstPo inst = bpmInstRepository.get(proInstId);
		if (inst != null && StringUtil.isNotBlank(inst.getFormKey())) {
			return innerForm(inst.getFormKey());
		}
		EngineProcDefine define = bpmDefineReader.getProcDefine(StringUtil.isNotBlank(defId) || inst == null ? defId : inst.getProcDefId());
		EngineFormModel form = define == null ? null : define.getGlobalForm();
		return form != null && FormCategory.INNER.equals(form.getType()) ? innerForm(form.getKey()) : form;
	}

	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		BpmInstPo inst = findInst(instId);
		BpmTaskPo task = userTask(inst, userId);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("instId", inst.getId());
		attributes.put("defId", inst.getProcDefId());
		attributes.put("bizKey", inst.getBizKey());
		attributes.put("subject", inst.getSubject());
		attributes.put("status", inst.getStatus());
		attributes.put("isEnd", inst.getEndTime() != null);
		attributes.put("taskId", task == null ? null : task.getId());
		attributes.put("nodeId", task == null ? null : task.getNodeId());
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("formModel", getByDefId(inst.getProcDefId(), inst.getId()));
		map.put("attributes", attributes);
		return map;
	}

	/** Adds the business record, the form data and (inner form) the user's field rights at his task's node, else the start's. */
	@Override
	public Map<String, Object> getFormInstData(String taskId, String instId, String userId, String formData, Map<String, Object> attributes) {
		BpmInstPo inst = findInst(instId);
		DataObjectModel data = getDataByInst(inst);
		attributes.put("boData", data == null ? null : data.getData());
		attributes.put("formData", formData);
		IFormModel form = getByDefId(inst.getProcDefId(), inst.getId());
		if (form != null && FormCategory.INNER.equals(form.getType())) {
			BpmTaskPo task = StringUtil.isNotBlank(taskId) ? bpmTaskRepository.get(taskId) : userTask(inst, userId);
			Map<String, String> rights = new LinkedHashMap<String, String>();
			rights.put("flowKey", inst.getProcDefKey());
			rights.put("nodeId", task != null ? task.getNodeId() : bpmDefineReader.getStartEvent(inst.getProcDefId()).getNodeId());
			APIResult<String> permission = formRightsMgrService.getPermission2(new FormPermissionVo(form.getFormSource(), userId, form.getKey(), rights));
			if (!permission.isSuccess()) {
				throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The field rights of the form " + form.getKey() + " are unknown: " + permission.getCause());
			}
			attributes.put("permissions", permission.getData());
		}
		return attributes;
	}

	@Override
	public Map<String, Object> getFormOpinionAndHistory(String defId, String instId, String userId) {
		List<IBpmTaskApproval> history = bpmApprovalService.setAuditorInfo(bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId, userId), true);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("defId", defId);
		map.put("instId", instId);
		map.put("opinions", history.stream().filter(a -> StringUtil.isNotBlank(a.getOpinion())).collect(Collectors.toList()));
		map.put("history", history);
		return map;
	}

	/** The instance's record (an empty one when it has none). */
	@Override
	public DataObjectModel getDataByInst(IBpmProcInst instance) {
		String formKey = instance instanceof BpmInstPo ? ((BpmInstPo) instance).getFormKey() : null;
		if (StringUtil.isBlank(formKey)) {
			formKey = innerFormKey(instance.getProcDefId());
		}
		if (formKey == null) {
			return null;
		}
		DataObjectModel data = StringUtil.isBlank(instance.getBizKey()) ? null
				: boInstanceService.getDataObjectByFormKey(SAVE_TYPE, formKey, instance.getBizKey()).getData();
		return data != null ? data : empty(formKey);
	}

	@Override
	public DataObjectModel getDataByDefId(String defId) {
		String formKey = innerFormKey(defId);
		return formKey == null ? null : empty(formKey);
	}

	/** Saves the data as the record {@code bizKey} (new when blank) of the form's business object; answers its id. */
	public String save(String formKey, String bizKey, String busData) {
		BoDefPo boDef = getBoDef(formKey);
		DataObjectModel data = new DataObjectModel(boDef.getCode(), boDef.getVersion(), StringUtil.isBlank(bizKey) ? null : bizKey, busData);
		APIResult<String> result = boInstanceService.saveDataObject(SAVE_TYPE, data);
		if (!result.isSuccess()) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business data could not be saved: " + result.getCause());
		}
		return result.getData();
	}

	private DataObjectModel empty(String formKey) {
		BoDefPo boDef = getBoDef(formKey);
		return new DataObjectModel(boDef.getCode(), boDef.getVersion(), null, "{}");
	}

	private BoDefPo getBoDef(String formKey) {
		APIResult<BoDefPo> result = boDefService.getByFormKey(formKey);
		if (!result.isSuccess()) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business object of the form [" + formKey + "] is unknown: " + result.getCause());
		}
		return result.getData();
	}

	private IFormModel innerForm(String formKey) {
		FormStore.FormDef def = formStore.getByKey(formKey);
		if (def == null) {
			return new EngineFormModel(FormCategory.INNER, formKey, formKey, formKey, null, null);
		}
		String formData = JacksonUtil.toJson(Collections.singletonMap("fields", def.getFields()));
		return new EngineFormModel(FormCategory.INNER, def.getId(), def.getKey(), def.getName(), def.getFormSource(), formData);
	}

	private String innerFormKey(String defId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		return define == null ? null : define.getInnerFormKey();
	}

	private BpmInstPo findInst(String instId) {
		BpmInstPo inst = bpmInstRepository.get(instId);
		inst = inst != null ? inst : bpmInstRepository.getHistoryById(instId);
		if (inst == null) {
			throw new BaseException(StateEnum.ERROR_BPMN_INST_ID.getCode(), StateEnum.ERROR_BPMN_INST_ID.getText(), instId);
		}
		return inst;
	}

	private BpmTaskPo userTask(BpmInstPo inst, String userId) {
		for (BpmTaskPo task : bpmTaskRepository.findByInstId(inst.getId())) {
			if (runtime.holds(task, userId)) {
				return task;
			}
		}
		return null;
	}
}
