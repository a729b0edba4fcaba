// Stands in for the platform's form service: its stored business data, kept in the table ibps_form_bo_data.
package com.lc.ibps.form.service;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.service.FormStore.FormDef;

/** Business data of the stand-in: one row of {@code ibps_form_bo_data} per record. */
@Service
public class BoInstanceServiceImpl implements IBoInstanceService {

	private static final String SAVE_TYPE_TABLE = "table";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JdbcTemplate jdbcTemplate;
	private FormStore formStore;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Autowired
	public void setFormStore(FormStore formStore) {
		this.formStore = formStore;
	}

	@Override
	public APIResult<DataObjectModel> getDataObject(String saveType, String id, String code, Integer version) {
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		if (!SAVE_TYPE_TABLE.equals(saveType)) {
			return FormStore.error("Unsupported save type [" + saveType + "]");
		}
		List<DataObjectModel> rows = jdbcTemplate.query("SELECT ID_, BO_CODE_, BO_VERSION_, DATA_ FROM ibps_form_bo_data WHERE ID_ = ? AND BO_CODE_ = ?",
				(rs, i) -> new DataObjectModel(rs.getString("BO_CODE_"), rs.getInt("BO_VERSION_"), rs.getString("ID_"), rs.getString("DATA_")), id, code);
		if (rows.isEmpty()) {
			return FormStore.error("No business data [" + id + "] of [" + code + "]");
		}
		result.setData(rows.get(0));
		return result;
	}

	@Override
	public APIResult<DataObjectModel> getDataObjectByFormKey(String saveType, String formKey, String id) {
		FormDef form = formStore.getByKey(formKey);
		if (form == null || form.getBo() == null) {
			return FormStore.error("No business object is bound to the form [" + formKey + "]");
		}
		return getDataObject(saveType, id, form.getBo().getCode(), form.getBo().getVersion());
	}

	@Override
	public APIResult<String> saveDataObject(String saveType, DataObjectModel dataObject) {
		APIResult<String> result = new APIResult<String>();
		if (!SAVE_TYPE_TABLE.equals(saveType)) {
			return FormStore.error("Unsupported save type [" + saveType + "]");
		}
		BoDefPo bo = formStore.getBoDef(dataObject.getBoCode(), dataObject.getVersion());
		if (bo == null) {
			return FormStore.error("The business object [" + dataObject.getBoCode() + "] does not exist");
		}
		ObjectNode data;
		try {
			JsonNode node = StringUtil.isBlank(dataObject.getData()) ? MAPPER.createObjectNode() : MAPPER.readTree(dataObject.getData());
			if (!node.isObject()) {
				return FormStore.error("Business data must be a JSON object");
			}
			data = (ObjectNode) node;
		} catch (Exception e) {
			return FormStore.error("Business data is not valid JSON: " + e.getMessage());
		}
		String id = dataObject.getId();
		if (StringUtil.isBlank(id) && data.hasNonNull(bo.getPkKey())) {
			id = data.get(bo.getPkKey()).asText();
		}
		if (StringUtil.isBlank(id)) {
			id = UniqueIdUtil.getId();
		}
		data.put(bo.getPkKey(), id);
		String json = data.toString();
		int updated = jdbcTemplate.update("UPDATE ibps_form_bo_data SET BO_VERSION_ = ?, DATA_ = ?, UPDATE_TIME_ = ? WHERE ID_ = ? AND BO_CODE_ = ?",
				bo.getVersion(), json, new Date(), id, bo.getCode());
		if (updated == 0) {
			jdbcTemplate.update("INSERT INTO ibps_form_bo_data (ID_, BO_CODE_, BO_VERSION_, DATA_, CREATE_TIME_, UPDATE_TIME_) VALUES (?, ?, ?, ?, ?, ?)",
					id, bo.getCode(), bo.getVersion(), json, new Date(), new Date());
		}
		dataObject.setId(id);
		dataObject.setData(json);
		result.setData(id);
		return result;
	}
}
