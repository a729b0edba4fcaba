// Stand-in for the BPM engine's business-data bridge: the form data of processes, kept by the form service.
package com.lc.ibps.bpmn.engine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;

/**
 * Reads and stores the business data of a process through the business object of its (inner) form: the form key
 * names the business object, the business key is the id of the record. The only save type is {@code table}.
 */
@Component
public class EngineBusinessData {

	/** The save type the records are kept with. */
	public static final String SAVE_TYPE = "table";

	private IBoDefService boDefService;
	private IBoInstanceService boInstanceService;

	@Autowired
	public void setBoDefService(IBoDefService boDefService) {
		this.boDefService = boDefService;
	}

	@Autowired
	public void setBoInstanceService(IBoInstanceService boInstanceService) {
		this.boInstanceService = boInstanceService;
	}

	/** The business object of a form; a BaseException when the form service does not know the form. */
	public BoDefPo getBoDef(String formKey) {
		APIResult<BoDefPo> result = boDefService.getByFormKey(formKey);
		if (result == null || !result.isSuccess() || result.getData() == null) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business object of the form [" + formKey + "] is unknown: "
					+ (result == null ? "" : result.getCause()));
		}
		return result.getData();
	}

	/**
	 * Stores the data as the record {@code bizKey} of the form's business object (a new record when the key is blank)
	 * and answers the record's id, the business key of the process.
	 */
	public String save(String formKey, String bizKey, String busData) {
		BoDefPo boDef = getBoDef(formKey);
		DataObjectModel data = new DataObjectModel(boDef.getCode(), boDef.getVersion(), StringUtil.isBlank(bizKey) ? null : bizKey, busData);
		APIResult<String> result = boInstanceService.saveDataObject(SAVE_TYPE, data);
		if (result == null || !result.isSuccess() || StringUtil.isBlank(result.getData())) {
			throw new BaseException(StateEnum.ERROR_BPMN.getCode(), "The business data could not be saved: " + (result == null ? "" : result.getCause()));
		}
		return result.getData();
	}

	/** The stored record of the process, or null when there is none. */
	public DataObjectModel get(String formKey, String bizKey) {
		if (StringUtil.isBlank(formKey) || StringUtil.isBlank(bizKey)) {
			return null;
		}
		BoDefPo boDef = getBoDef(formKey);
		APIResult<DataObjectModel> result = boInstanceService.getDataObject(SAVE_TYPE, bizKey, boDef.getCode(), boDef.getVersion());
		return result != null && result.isSuccess() ? result.getData() : null;
	}

	/** An empty record of the form's business object, for a new start. */
	public DataObjectModel empty(String formKey) {
		BoDefPo boDef = getBoDef(formKey);
		return new DataObjectModel(boDef.getCode(), boDef.getVersion(), null, "{}");
	}
}
