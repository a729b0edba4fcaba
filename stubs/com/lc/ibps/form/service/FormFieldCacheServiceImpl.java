// Stands in for the platform's form service: the cached field descriptions of its forms, built from FormStore.
package com.lc.ibps.form.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormFieldCacheService;
import com.lc.ibps.form.service.FormStore.FieldDef;
import com.lc.ibps.form.service.FormStore.FormDef;

/** Field descriptions of the forms the stand-in holds. */
@Service
public class FormFieldCacheServiceImpl implements IFormFieldCacheService {

	private FormStore formStore;

	@Autowired
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Override
	public APIResult<Map<String, Object>> loadByFormId(String formId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> cache = new HashMap<String, Object>();
		FormDef form = formStore.getById(formId);
		if (form != null) {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			for (FieldDef field : form.getFields()) {
				Map<String, Object> desc = new LinkedHashMap<String, Object>();
				desc.put("label", field.getLabel());
				desc.put("type", field.getType());
				desc.put("required", field.isRequired());
				fields.put(field.getKey(), desc);
			}
			cache.put("fieldCache", fields);
		}
		result.setData(cache);
		return result;
	}
}
