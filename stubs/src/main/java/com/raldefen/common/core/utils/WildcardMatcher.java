// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches names against a comma separated list of patterns where * stands for any text and ?
 * for one character, ignoring case.
 */
public class WildcardMatcher {

	private final List<Pattern> patterns = new ArrayList<>();

	public WildcardMatcher(String csvPatterns) {
		if (csvPatterns == null) {
			return;
		}
		for (String p : csvPatterns.split(",")) {
			p = p.trim();
			if (!p.isEmpty()) {
				String regex = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
				patterns.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
			}
		}
	}

	/** True when the name matches one of the patterns; no pattern matches nothing. */
	public boolean matches(String name) {
		return name != null && patterns.stream().anyMatch(p -> p.matcher(name).matches());
	}

	/** Like matches, except that an empty pattern list lets every name pass. */
	public boolean isMatches(String name) {
		return patterns.isEmpty() || matches(name);
	}
}
