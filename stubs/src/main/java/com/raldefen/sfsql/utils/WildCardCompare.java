// Stand-in for the maker's SOQL parser library (com.raldefen.sfsql), written from its callers.
package com.raldefen.sfsql.utils;

import java.util.regex.Pattern;

/**
 * Matches text against a pattern where '*' stands for any run of characters and '?' for one
 * character, ignoring case. A pattern without either matches text that contains it.
 */
public class WildCardCompare {
	private final Pattern regex;

	public WildCardCompare(String pattern) {
		String p = pattern == null ? "" : pattern;
		boolean wild = p.indexOf('*') >= 0 || p.indexOf('?') >= 0;
		StringBuilder sb = new StringBuilder(wild ? "" : ".*");
		StringBuilder literal = new StringBuilder();
		for (char c : p.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0)
					sb.append(Pattern.quote(literal.toString()));
				literal.setLength(0);
				sb.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0)
			sb.append(Pattern.quote(literal.toString()));
		if (!wild)
			sb.append(".*");
		regex = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	public boolean matches(String text) {
		return text != null && regex.matcher(text).matches();
	}

	public static boolean matches(String text, String pattern) {
		return new WildCardCompare(pattern).matches(text);
	}
}
