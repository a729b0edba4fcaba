// Stand-in for the BPM engine's business-object service: the business data of instances and starts.
package com.lc.ibps.bpmn.engine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * The business data of processes, through the business object of the inner form (the instance's form key, else the
 * definition's global form): an instance's record is the one its business key names. Without an inner form there is
 * no business data (null).
 */
@Service
public class BpmBoServiceImpl implements BpmBoService {

	private BpmDefineReaderImpl bpmDefineReader;
	private EngineBusinessData businessData;

	@Autowired
	public void setBpmDefineReader(BpmDefineReaderImpl bpmDefineReader) {
		this.bpmDefineReader = bpmDefineReader;
	}

	@Autowired
	public void setBusinessData(EngineBusinessData businessData) {
		this.businessData = businessData;
	}

	/** The instance's record; an empty record when it has no business key or its record is gone. */
	@Override
	public DataObjectModel getDataByInst(IBpmProcInst instance) {
		if (instance == null) {
			return null;
		}
		String formKey = instance instanceof BpmInstPo ? ((BpmInstPo) instance).getFormKey() : null;
		if (StringUtil.isBlank(formKey)) {
			formKey = innerFormKey(instance.getProcDefId());
		}
		if (StringUtil.isBlank(formKey)) {
			return null;
		}
		DataObjectModel data = businessData.get(formKey, instance.getBizKey());
		return data != null ? data : businessData.empty(formKey);
	}

	@Override
	public DataObjectModel getDataByDefId(String defId) {
		String formKey = innerFormKey(defId);
		return StringUtil.isBlank(formKey) ? null : businessData.empty(formKey);
	}

	/** The key of the definition's global form when it is an inner form, else null. */
	private String innerFormKey(String defId) {
		EngineProcDefine define = bpmDefineReader.getProcDefine(defId);
		IExtForm form = define == null || define.getBpmProcExtendDefine() == null ? null : define.getBpmProcExtendDefine().getGlobalForm();
		return form != null && FormCategory.INNER.equals(form.getType()) ? form.getFormValue() : null;
	}
}
