// Stands in for the platform's form service: the rights of users on form fields, from the rights in FormStore.
package com.lc.ibps.form.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.service.FormStore.FieldDef;
import com.lc.ibps.form.service.FormStore.FormDef;

/** Field rights of the forms the stand-in holds: the defaults, overridden per process node; read-only without a user. */
@Service
public class FormRightsMgrServiceImpl implements IFormRightsMgrService {

	private FormStore formStore;

	@Autowired
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Override
	public APIResult<String> getPermission2(FormPermissionVo vo) {
		APIResult<String> result = new APIResult<String>();
		FormDef form = formStore.getByKey(vo.getFormKey());
		if (form == null) {
			return FormStore.error("The form [" + vo.getFormKey() + "] does not exist");
		}
		Map<String, String> nodeRights = null;
		String flowKey = vo.getRightsMap().get("flowKey");
		String nodeId = vo.getRightsMap().get("nodeId");
		if (flowKey != null && nodeId != null && form.getNodeRights().containsKey(flowKey)) {
			nodeRights = form.getNodeRights().get(flowKey).get(nodeId);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		List<String> required = new ArrayList<String>();
		for (FieldDef field : form.getFields()) {
			String right = nodeRights != null && nodeRights.containsKey(field.getKey()) ? nodeRights.get(field.getKey()) : field.getRight();
			if (vo.getUserId() == null && "e".equals(right)) {
				right = "r";
			}
			fields.put(field.getKey(), right);
			if (field.isRequired() && "e".equals(right)) {
				required.add(field.getKey());
			}
		}
		Map<String, Object> permissions = new LinkedHashMap<String, Object>();
		permissions.put("fields", fields);
		permissions.put("required", required);
		result.setData(JacksonUtil.toJson(permissions));
		return result;
	}
}
