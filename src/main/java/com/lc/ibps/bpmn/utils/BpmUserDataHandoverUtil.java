package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/** Helpers of the user data handover: the select fields of a handover type's SELECT statement. */
public class BpmUserDataHandoverUtil {

	private BpmUserDataHandoverUtil() {
	}

	/**
	 * The names the items of a SELECT statement's select list are selected under, in order: an item's alias, else
	 * its column name, else its expression text (of a UNION, those of its first SELECT).
	 */
	public static List<Object> parsingSelectField(String sql) {
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			throw new BaseException(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), "Unreadable SQL statement: " + sql);
		}
		Select select = statement instanceof Select ? (Select) statement : null;
		while (select instanceof SetOperationList || select instanceof ParenthesedSelect) {
			select = select instanceof SetOperationList ? ((SetOperationList) select).getSelects().get(0) : ((ParenthesedSelect) select).getSelect();
		}
		if (!(select instanceof PlainSelect)) {
			throw new BaseException(StateEnum.ERROR_BPMN_USER_DATA_HANDOVER.getCode(), "Not a SELECT statement: " + sql);
		}
		List<Object> fields = new ArrayList<Object>();
		for (SelectItem<?> item : ((PlainSelect) select).getSelectItems()) {
			if (item.getAlias() != null) {
				fields.add(unquote(item.getAlias().getName()));
			} else if (item.getExpression() instanceof Column) {
				fields.add(unquote(((Column) item.getExpression()).getColumnName()));
			} else {
				fields.add(item.getExpression().toString());
			}
		}
		return fields;
	}

	private static String unquote(String name) {
		if (name.length() >= 2) {
			char first = name.charAt(0);
			char last = name.charAt(name.length() - 1);
			if ((first == '`' || first == '"' || first == '\'') && last == first) {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}
}
