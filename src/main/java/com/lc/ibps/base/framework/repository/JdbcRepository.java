/*
 * Gives each subclass, bound to one table and entity class, reads, paged queries and writes as SQL
 * strings run through a JdbcTemplate, which must be injected before use. A column-to-field map,
 * read once from the table's metadata, drives both the row mapper that fills entities and
 * values(), which reads them for insert and update. QueryFilter conditions and sorts become WHERE
 * and ORDER BY text with checked column names, and their values are collected in order as ?
 * parameters.
 */
package com.lc.ibps.base.framework.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * Base of the repositories: one table, one entity class, plain SQL through JdbcTemplate.
 * A field {@code fooBar} maps to the column {@code FOO_BAR_} when the table has it; values are always bound
 * as parameters, and column names taken from a request must be plain identifiers.
 */
public abstract class JdbcRepository<T extends AbstractPo> {

	/**
	 * Allows one identifier or one dotted pair such as T.NAME_; spaces, quotes or a second dot
	 * fail.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

	private final String table;
	private final Class<T> entityClass;
	private JdbcTemplate jdbcTemplate;
	/**
	 * Upper-case column name to entity field, built on first use by columns().
	 */
	private volatile Map<String, Field> columns;

	protected JdbcRepository(String table, Class<T> entityClass) {
		this.table = table;
		this.entityClass = entityClass;
	}

	@Autowired
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	protected JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	protected String getTable() {
		return table;
	}

	public T get(String id) {
		// A null id returns null without a query.
		return id == null ? null : findOne("ID_ = ?", id);
	}

	public List<T> findByIds(String... ids) {
		if (ids == null || ids.length == 0) {
			return new ArrayList<T>();
		}
		// Null or empty input returns an empty list, as IN () is not valid SQL; three ids give ID_
		// IN (?, ?, ?).
		return find("ID_ IN (" + placeholders(ids.length) + ")", (Object[]) ids);
	}

	public List<T> query(QueryFilter filter) {
		return query(filter, null);
	}

	/**
	 * Rows matching the filter's conditions and, when given, an extra WHERE fragment with its parameters;
	 * sorted by the filter's sorts; a {@link PageList} with its {@link PageResult} when the filter has a page.
	 */
	protected List<T> query(QueryFilter filter, String extraWhere, Object... extraArgs) {
		List<Object> args = new ArrayList<Object>();
		String where = where(filter, args);
		if (extraWhere != null && !extraWhere.isEmpty()) {
			where = where.isEmpty() ? "(" + extraWhere + ")" : where + " AND (" + extraWhere + ")";
			args.addAll(Arrays.asList(extraArgs));
		}
		String from = " FROM " + table + (where.isEmpty() ? "" : " WHERE " + where);
		String order = orderBy(filter);
		Page page = filter == null ? null : filter.getPage();
		if (page == null) {
			return jdbcTemplate.query("SELECT *" + from + order, getRowMapper(), args.toArray());
		}
		// The count runs before LIMIT and OFFSET are appended, so it counts every matching row; a
		// null count becomes 0.
		Integer total = jdbcTemplate.queryForObject("SELECT COUNT(*)" + from, Integer.class, args.toArray());
		args.add(page.getPageSize());
		args.add(page.getOffset());
		List<T> rows = jdbcTemplate.query("SELECT *" + from + order + " LIMIT ? OFFSET ?", getRowMapper(), args.toArray());
		return new PageList<T>(rows, new PageResult(page.getPageNo(), page.getPageSize(), total == null ? 0 : total));
	}

	/** Rows of this table matching a WHERE fragment with {@code ?} parameters. */
	protected List<T> find(String whereSql, Object... args) {
		return jdbcTemplate.query("SELECT * FROM " + table + " WHERE " + whereSql, getRowMapper(), args);
	}

	/** The first row matching a WHERE fragment, or null. */
	protected T findOne(String whereSql, Object... args) {
		List<T> rows = find(whereSql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Inserts a new entity (a new id when blank) or updates a stored one. */
	public void save(T po) {
		// A blank id, or an id with no stored row, leads to an insert that keeps that id;
		// otherwise the row is updated.
		if (po.getId() == null || po.getId().isEmpty() || get(po.getId()) == null) {
			create(po);
		} else {
			update(po);
		}
	}

	public void create(T po) {
		if (po.getId() == null || po.getId().isEmpty()) {
			// The generated id is set on the entity itself, so the caller sees it after the
			// insert.
			po.setId(UniqueIdUtil.getId());
		}
		Map<String, Object> values = values(po);
		// Names and placeholders come from the same ordered map, so they line up by position.
		jdbcTemplate.update("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (" + placeholders(values.size()) + ")",
				values.values().toArray());
	}

	public void update(T po) {
		Map<String, Object> values = values(po);
		// ID_ leaves the SET list and is bound last for WHERE; null fields are still written as
		// null.
		values.remove("ID_");
		StringJoiner set = new StringJoiner(", ");
		values.keySet().forEach(c -> set.add(c + " = ?"));
		List<Object> args = new ArrayList<Object>(values.values());
		args.add(po.getId());
		jdbcTemplate.update("UPDATE " + table + " SET " + set + " WHERE ID_ = ?", args.toArray());
	}

	public void deleteByIds(String... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		jdbcTemplate.update("DELETE FROM " + table + " WHERE ID_ IN (" + placeholders(ids.length) + ")", (Object[]) ids);
	}

	/** Maps a row to the entity by column name. */
	protected RowMapper<T> getRowMapper() {
		return (ResultSet rs, int rowNum) -> {
			try {
				// The entity needs a no-argument constructor.
				T po = entityClass.getDeclaredConstructor().newInstance();
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Names are upper-cased to match the keys of columns(); result columns without
					// a field are skipped.
					Field field = columns().get(JdbcUtils.lookupColumnName(meta, i).toUpperCase(Locale.ROOT));
					if (field != null) {
						field.set(po, JdbcUtils.getResultSetValue(rs, i, field.getType()));
					}
				}
				return po;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/** The column of a field: {@code procInstId} gives {@code PROC_INST_ID_}. */
	public static String toColumn(String fieldName) {
		// An underscore goes before each capital that follows a lower-case letter or digit, then
		// all is upper-cased with a trailing underscore: userId gives USER_ID_, while URL stays
		// URL_.
		return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT) + "_";
	}

	protected static String placeholders(int count) {
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	/** A column name from outside, refused unless it is a plain identifier. */
	protected static String column(String name) {
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			// Names go straight into the SQL text, as they cannot be bound as parameters.
			throw new BaseException(StateEnum.ERROR.getCode(), "Invalid column name: " + name);
		}
		return name;
	}

	private String where(QueryFilter filter, List<Object> args) {
		if (filter == null) {
			return "";
		}
		StringBuilder sql = new StringBuilder();
		for (QueryFilter.Condition condition : filter.getConditions()) {
			if (sql.length() > 0) {
				// Each later condition brings its own relation; the first one's is not used.
				sql.append(' ').append(condition.getRelation()).append(' ');
			}
			sql.append(condition(condition, args));
		}
		return sql.length() == 0 ? "" : "(" + sql + ")";
	}

	private static String condition(QueryFilter.Condition condition, List<Object> args) {
		String col = column(condition.getField());
		Object value = condition.getValue();
		if (condition.getOp() == QueryOP.IN) {
			// A collection, an array or a single value each become the IN list; an empty list
			// matches no row through 1 = 0 rather than the invalid IN ().
			Collection<?> values = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			if (values.isEmpty()) {
				return "1 = 0";
			}
			args.addAll(values);
			return col + " IN (" + placeholders(values.size()) + ")";
		}
		// A LIKE value without % becomes a contains match: abc gives %abc%; one holding % is used
		// as given.
		if (condition.getOp() == QueryOP.LIKE && value != null && !value.toString().contains("%")) {
			value = "%" + value + "%";
		}
		args.add(value);
		return col + " " + condition.getOp().sql() + " ?";
	}

	private static String orderBy(QueryFilter filter) {
		if (filter == null || filter.getFieldSortList() == null || filter.getFieldSortList().isEmpty()) {
			return "";
		}
		StringJoiner order = new StringJoiner(", ", " ORDER BY ", "");
		for (FieldSort sort : filter.getFieldSortList()) {
			order.add(column(sort.getField()) + " " + sort.getDirection());
		}
		return order.toString();
	}

	private Map<String, Object> values(T po) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		try {
			for (Map.Entry<String, Field> e : columns().entrySet()) {
				values.put(e.getKey(), e.getValue().get(po));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** The entity fields that have a column in the table, by column; read once. */
	private Map<String, Field> columns() {
		if (columns == null) {
			// A query matching no row still yields the table's column metadata.
			List<String> tableColumns = jdbcTemplate.query("SELECT * FROM " + table + " WHERE 1 = 0", rs -> {
				List<String> names = new ArrayList<String>();
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					names.add(JdbcUtils.lookupColumnName(meta, i).toUpperCase(Locale.ROOT));
				}
				return names;
			});
			Map<String, Field> map = new LinkedHashMap<String, Field>();
			// Superclass fields count too, so AbstractPo's id maps to ID_; the subclass is walked
			// first, so its field wins a shared column.
			for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					String col = toColumn(field.getName());
					int mod = field.getModifiers();
					// Static and transient fields never map, nor do fields whose column the table
					// lacks.
					if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && tableColumns.contains(col) && !map.containsKey(col)) {
						field.setAccessible(true);
						map.put(col, field);
					}
				}
			}
			// Assigned only when complete, so other threads see null or the whole map.
			columns = map;
		}
		return columns;
	}
}
