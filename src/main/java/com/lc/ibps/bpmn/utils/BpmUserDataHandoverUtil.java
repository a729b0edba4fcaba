package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the user data handover: reading the select fields of the SELECT statement of a handover type.
 */
public class BpmUserDataHandoverUtil {

	private BpmUserDataHandoverUtil() {
	}

	/**
	 * The select fields of a SELECT statement, in order: for each item of its select list the name it is
	 * selected under (its alias, else the column name without its table, quotes removed; other expressions
	 * as written). {@code SELECT t.ID_, t.NAME_ AS name, COUNT(*) total FROM x t} gives
	 * {@code ID_, name, total}. Comments are ignored; a statement that is not a SELECT, or has no select list,
	 * is refused.
	 */
	public static List<Object> parsingSelectField(String sql) {
		String text = stripComments(sql == null ? "" : sql).trim();
		while (text.startsWith("(") && text.endsWith(")") && closingOf(text, 0) == text.length() - 1) {
			text = text.substring(1, text.length() - 1).trim();
		}
		if (!startsWithWord(text, 0, "SELECT")) {
			throw new IllegalArgumentException("Not a SELECT statement: " + sql);
		}
		int start = skipSpaces(text, "SELECT".length());
		for (String modifier : new String[] { "DISTINCT", "ALL", "DISTINCTROW" }) {
			if (startsWithWord(text, start, modifier)) {
				start = skipSpaces(text, start + modifier.length());
				break;
			}
		}
		int end = topLevelWord(text, start, "FROM");
		String selectList = text.substring(start, end < 0 ? text.length() : end).trim();
		if (selectList.isEmpty()) {
			throw new IllegalArgumentException("The SELECT statement has no select list: " + sql);
		}
		List<Object> fields = new ArrayList<Object>();
		for (String item : splitTopLevel(selectList)) {
			String field = fieldName(item.trim());
			if (field.isEmpty()) {
				throw new IllegalArgumentException("Empty item in the select list: " + sql);
			}
			fields.add(field);
		}
		return fields;
	}

	/** The name one select item is selected under. */
	private static String fieldName(String item) {
		// "expr AS alias"
		int as = lastTopLevelWord(item, "AS");
		if (as > 0) {
			return unquote(item.substring(as + 2).trim());
		}
		// "expr alias": the last token is an identifier and what comes before it ends an expression
		String last = lastToken(item);
		if (last != null && last.length() < item.length()) {
			String before = item.substring(0, item.length() - last.length()).trim();
			char end = before.isEmpty() ? ' ' : before.charAt(before.length() - 1);
			if (isIdentifier(last) && !before.isEmpty() && end != '.' && !isOperator(end) && !endsWithKeyword(before)) {
				return unquote(last);
			}
		}
		// "t.col" or "col"
		String plain = item;
		int dot = lastTopLevelDot(item);
		if (dot >= 0 && isQualifiedName(item)) {
			plain = item.substring(dot + 1);
		}
		return unquote(plain.trim());
	}

	private static boolean isOperator(char c) {
		return "+-*/%=<>!|&^~,(".indexOf(c) >= 0;
	}

	private static boolean endsWithKeyword(String text) {
		String upper = text.toUpperCase(Locale.ROOT);
		for (String keyword : new String[] { "CASE", "WHEN", "THEN", "ELSE", "AND", "OR", "NOT", "IS", "LIKE", "IN", "BETWEEN", "DISTINCT" }) {
			if (upper.endsWith(keyword) && (upper.length() == keyword.length() || !isWordChar(upper.charAt(upper.length() - keyword.length() - 1)))) {
				return true;
			}
		}
		return false;
	}

	/** The last token of an item: a quoted name or a run of word characters at its end. */
	private static String lastToken(String item) {
		int i = item.length() - 1;
		if (i < 0) {
			return null;
		}
		char c = item.charAt(i);
		if (c == '`' || c == '"' || c == ']') {
			char open = c == ']' ? '[' : c;
			int from = item.lastIndexOf(open, i - 1);
			return from < 0 ? null : item.substring(from);
		}
		int from = i;
		while (from >= 0 && isWordChar(item.charAt(from))) {
			from--;
		}
		return from == i ? null : item.substring(from + 1);
	}

	private static boolean isIdentifier(String token) {
		if (token.isEmpty()) {
			return false;
		}
		char first = token.charAt(0);
		if (first == '`' || first == '"' || first == '[') {
			return true;
		}
		if (!Character.isLetter(first) && first != '_') {
			return false;
		}
		String upper = token.toUpperCase(Locale.ROOT);
		return !upper.equals("END") && !upper.equals("NULL") && !upper.equals("TRUE") && !upper.equals("FALSE");
	}

	/** Whether the item is a (possibly table-qualified, possibly quoted) column name. */
	private static boolean isQualifiedName(String item) {
		for (String part : splitDots(item)) {
			String p = part.trim();
			if (p.isEmpty()) {
				return false;
			}
			char first = p.charAt(0);
			if (first == '`' || first == '"' || first == '[') {
				continue;
			}
			for (int i = 0; i < p.length(); i++) {
				if (!isWordChar(p.charAt(i)) && p.charAt(i) != '*') {
					return false;
				}
			}
		}
		return true;
	}

	private static List<String> splitDots(String item) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		char quote = 0;
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '`' || c == '"') {
				quote = c;
			} else if (c == '[') {
				quote = ']';
			} else if (c == '.') {
				parts.add(item.substring(from, i));
				from = i + 1;
			}
		}
		parts.add(item.substring(from));
		return parts;
	}

	private static String unquote(String name) {
		if (name.length() >= 2) {
			char first = name.charAt(0);
			char last = name.charAt(name.length() - 1);
			if ((first == '`' && last == '`') || (first == '"' && last == '"') || (first == '\'' && last == '\'') || (first == '[' && last == ']')) {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private static int skipSpaces(String text, int from) {
		int i = from;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Whether the word starts at the position and ends there (case-insensitive). */
	private static boolean startsWithWord(String text, int at, String word) {
		if (!text.regionMatches(true, at, word, 0, word.length())) {
			return false;
		}
		if (at > 0 && isWordChar(text.charAt(at - 1))) {
			return false;
		}
		int after = at + word.length();
		return after >= text.length() || !isWordChar(text.charAt(after));
	}

	/** Position of the first occurrence of the word outside brackets, quotes and strings, or -1. */
	private static int topLevelWord(String text, int from, String word) {
		List<Integer> hits = topLevelWords(text, from, word);
		return hits.isEmpty() ? -1 : hits.get(0);
	}

	/** Position of the last occurrence of the word outside brackets, quotes and strings, or -1. */
	private static int lastTopLevelWord(String text, String word) {
		List<Integer> hits = topLevelWords(text, 0, word);
		return hits.isEmpty() ? -1 : hits.get(hits.size() - 1);
	}

	private static List<Integer> topLevelWords(String text, int from, String word) {
		List<Integer> hits = new ArrayList<Integer>();
		int depth = 0;
		char quote = 0;
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '[') {
				quote = ']';
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && startsWithWord(text, i, word)) {
				hits.add(i);
			}
		}
		return hits;
	}

	private static int lastTopLevelDot(String text) {
		int depth = 0;
		char quote = 0;
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '[') {
				quote = ']';
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == '.' && depth == 0) {
				last = i;
			}
		}
		return last;
	}

	/** The items of a select list: split at the commas outside brackets, quotes and strings. */
	private static List<String> splitTopLevel(String list) {
		List<String> items = new ArrayList<String>();
		int depth = 0;
		char quote = 0;
		int from = 0;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '[') {
				quote = ']';
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				items.add(list.substring(from, i));
				from = i + 1;
			}
		}
		items.add(list.substring(from));
		return items;
	}

	/** Index of the bracket closing the one at {@code open}, or -1. */
	private static int closingOf(String text, int open) {
		int depth = 0;
		char quote = 0;
		for (int i = open; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The statement without its comments ({@code -- ...}, {@code # ...}, block comments), strings kept. */
	private static String stripComments(String sql) {
		StringBuilder out = new StringBuilder(sql.length());
		char quote = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				out.append(c);
				if (c == quote) {
					quote = 0;
				}
				continue;
			}
			if (c == '\'' || c == '"' || c == '`') {
				quote = c;
				out.append(c);
			} else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-' || c == '#') {
				int nl = sql.indexOf('\n', i);
				i = nl < 0 ? sql.length() : nl - 1;
				out.append(' ');
			} else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
				int close = sql.indexOf("*/", i + 2);
				i = close < 0 ? sql.length() : close + 1;
				out.append(' ');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
