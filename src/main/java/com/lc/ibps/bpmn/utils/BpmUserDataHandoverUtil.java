package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

/** Helpers of the user data handover: the select fields of a handover type's SELECT statement. */
public class BpmUserDataHandoverUtil {

	private BpmUserDataHandoverUtil() {
	}

	/** The names the items of a SELECT statement's select list are selected under, in order. */
	public static List<Object> parsingSelectField(String sql) {
		String text = stripComments(sql == null ? "" : sql).trim();
		while (text.startsWith("(") && text.endsWith(")") && closingOf(text) == text.length() - 1) {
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
		List<Integer> from = topLevelWords(text, start, "FROM");
		int end = from.isEmpty() ? -1 : from.get(0);
		String selectList = text.substring(start, end < 0 ? text.length() : end).trim();
		if (selectList.isEmpty()) {
			throw new IllegalArgumentException("The SELECT statement has no select list: " + sql);
		}
		List<Object> fields = new ArrayList<Object>();
		for (String item : cut(selectList, topLevel(selectList, 0, i -> selectList.charAt(i) == ','))) {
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
		List<Integer> words = topLevelWords(item, 0, "AS");
		int as = words.isEmpty() ? -1 : words.get(words.size() - 1);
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
		List<Integer> dots = topLevel(item, 0, i -> item.charAt(i) == '.');
		if (!dots.isEmpty() && isQualifiedName(cut(item, dots))) {
			plain = item.substring(dots.get(dots.size() - 1) + 1);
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

	/** Whether the parts of an item cut at its dots make a (possibly quoted) column name. */
	private static boolean isQualifiedName(List<String> parts) {
		for (String part : parts) {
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

	/** Positions of the word outside brackets, quotes and strings. */
	private static List<Integer> topLevelWords(String text, int from, String word) {
		return topLevel(text, from, i -> startsWithWord(text, i, word));
	}

	/** Positions from {@code from}, outside quotes and strings and at bracket depth 0, where the test holds. */
	private static List<Integer> topLevel(String text, int from, IntPredicate test) {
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
			} else {
				if (c == ')') {
					depth--;
				}
				if (depth == 0 && test.test(i)) {
					hits.add(i);
				}
			}
		}
		return hits;
	}

	/** Index of the bracket closing the one the text starts with, or -1. */
	private static int closingOf(String text) {
		List<Integer> hits = topLevel(text, 0, i -> text.charAt(i) == ')');
		return hits.isEmpty() ? -1 : hits.get(0);
	}

	/** The text cut at the positions. */
	private static List<String> cut(String text, List<Integer> positions) {
		List<String> parts = new ArrayList<String>();
		int from = 0;
		for (int at : positions) {
			parts.add(text.substring(from, at));
			from = at + 1;
		}
		parts.add(text.substring(from));
		return parts;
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
