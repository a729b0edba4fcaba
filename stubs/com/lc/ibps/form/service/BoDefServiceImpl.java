// Stands in for the platform's form service: its business-object definitions, served from FormStore.
package com.lc.ibps.form.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.service.FormStore.FormDef;

/** Business-object definitions of the forms the stand-in holds. */
@Service
public class BoDefServiceImpl implements IBoDefService {

	private FormStore formStore;

	@Autowired
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Override
	public APIResult<BoDefPo> getByFormKey(String formKey) {
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		FormDef form = formStore.getByKey(formKey);
		if (form == null || form.getBo() == null) {
			return FormStore.error("No business object is bound to the form [" + formKey + "]");
		}
		result.setData(form.getBo());
		return result;
	}

	@Override
	public APIResult<BoDefPo> getByCode(String code, Integer version) {
		APIResult<BoDefPo> result = new APIResult<BoDefPo>();
		BoDefPo bo = formStore.getBoDef(code, version);
		if (bo == null) {
			return FormStore.error("The business object [" + code + "] version [" + version + "] does not exist");
		}
		result.setData(bo);
		return result;
	}
}
