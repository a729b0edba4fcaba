// Stand-in for the BPM engine's runtime variable store: process variables of running instances in act_ru_variable.
package com.lc.ibps.bpmn.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/**
 * The process variables of running instances, one row per instance and name in {@code act_ru_variable}
 * ({@code ID_}, {@code PROC_INST_ID_}, {@code NAME_}, {@code TYPE_}: the value's class, {@code TEXT_}: the value as
 * JSON). Setting a variable replaces its value; the rows of an instance go when it ends.
 */
@Component
public class ProcVariableStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcVariableStore.class);
	private static final String TABLE = "act_ru_variable";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** Sets the variables of an instance (none when the map is empty). */
	public void setVariables(String instId, Map<String, Object> variables) {
		if (StringUtil.isBlank(instId) || variables == null || variables.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Object> e : variables.entrySet()) {
			if (StringUtil.isBlank(e.getKey())) {
				continue;
			}
			Object value = e.getValue();
			String text;
			try {
				text = MAPPER.writeValueAsString(value);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Process variable " + e.getKey() + " cannot be stored: " + ex.getMessage(), ex);
			}
			jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE PROC_INST_ID_ = ? AND NAME_ = ?", instId, e.getKey());
			jdbcTemplate.update("INSERT INTO " + TABLE + " (ID_, PROC_INST_ID_, NAME_, TYPE_, TEXT_) VALUES (?, ?, ?, ?, ?)",
					UniqueIdUtil.getId(), instId, e.getKey(), value == null ? "null" : value.getClass().getSimpleName(), text);
		}
	}

	/** The variables of an instance by name (values read back from JSON: text, numbers, booleans, maps, lists). */
	public Map<String, Object> getVariables(String instId) {
		Map<String, Object> variables = new LinkedHashMap<String, Object>();
		if (StringUtil.isBlank(instId)) {
			return variables;
		}
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT NAME_, TEXT_ FROM " + TABLE + " WHERE PROC_INST_ID_ = ? ORDER BY ID_", instId);
		for (Map<String, Object> row : rows) {
			String name = (String) row.get("NAME_");
			Object text = row.get("TEXT_");
			try {
				variables.put(name, text == null ? null : MAPPER.readValue(text.toString(), Object.class));
			} catch (Exception e) {
				LOGGER.warn("Process variable {} of instance {} unreadable: {}", name, instId, e.getMessage());
				variables.put(name, text);
			}
		}
		return variables;
	}

	/** Deletes the variables of some instances. */
	public void deleteByInstIds(String... instIds) {
		if (instIds == null) {
			return;
		}
		for (String instId : instIds) {
			if (StringUtil.isNotBlank(instId)) {
				jdbcTemplate.update("DELETE FROM " + TABLE + " WHERE PROC_INST_ID_ = ?", instId);
			}
		}
	}
}
