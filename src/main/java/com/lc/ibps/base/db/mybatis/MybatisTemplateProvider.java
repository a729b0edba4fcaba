package com.lc.ibps.base.db.mybatis;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Runs plain SQL statements on the data source.
 */
@Component
public class MybatisTemplateProvider {

	private JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/** Runs an INSERT, UPDATE or DELETE; the number of rows it changed. */
	public int execute(String sql) {
		return jdbcTemplate.update(sql);
	}

	/** Runs a SELECT; one map per row, by column. */
	public List<Map<String, Object>> query(String sql) {
		return jdbcTemplate.queryForList(sql);
	}
}
