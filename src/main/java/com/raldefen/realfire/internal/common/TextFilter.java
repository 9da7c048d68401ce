package com.raldefen.realfire.internal.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Case-insensitive text matcher; '*' and '?' are wildcards. Split into terms, every
 * blank-separated term must occur; otherwise the whole text must occur. A blank text matches all.
 */
public class TextFilter {

	private final boolean splitTerms;
	private String text;
	private List<Pattern> patterns = new ArrayList<>();

	public TextFilter(boolean splitTerms) {
		this.splitTerms = splitTerms;
	}

	public void setText(String text) {
		this.text = text;
		patterns = new ArrayList<>();
		if (text == null || text.isBlank()) {
			return;
		}
		String trimmed = text.trim();
		for (String term : splitTerms ? trimmed.split("\\s+") : new String[] { trimmed }) {
			StringBuilder regex = new StringBuilder();
			for (char c : term.toCharArray()) {
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			patterns.add(Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
		}
	}

	public void setFilter(String text) {
		setText(text);
	}

	public void setPattern(String text) {
		setText(text);
	}

	public void setQuery(String text) {
		setText(text);
	}

	public String getText() {
		return text;
	}

	/**
	 * Whether the text differs from the current one, blanks counting as equal.
	 */
	public boolean isChanged(String newText) {
		String a = text == null ? "" : text.trim();
		String b = newText == null ? "" : newText.trim();
		return !a.equals(b);
	}

	public boolean isEmpty() {
		return patterns.isEmpty();
	}

	public boolean matches(String value) {
		if (patterns.isEmpty()) {
			return true;
		}
		if (value == null) {
			return false;
		}
		return patterns.stream().allMatch(p -> p.matcher(value).find());
	}
}
