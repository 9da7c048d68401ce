// Stand-in for the comment remover library's JavaFileProcessor (com.commentremover), written from
// its callers.
package com.commentremover.processors;

import com.commentremover.app.CommentRemover;

import java.util.regex.Matcher;

public class JavaFileProcessor {
	private final CommentRemover remover;

	public JavaFileProcessor(CommentRemover remover) {
		this.remover = remover;
	}

	/**
	 * Removes the comments that the matcher (made from RegexSelector's pattern over the same text)
	 * finds, as the remover's settings allow; strings are left alone. A comment holding a TODO stays
	 * unless TODOs are removed too. Nothing is removed when the remover does not take Java files.
	 */
	protected StringBuilder doRemoveOperation(StringBuilder source, Matcher matcher) {
		if (!remover.isRemoveJava()) {
			return new StringBuilder(source);
		}
		StringBuilder result = new StringBuilder(source.length());
		int last = 0;
		while (matcher.find()) {
			boolean line = matcher.group(2) != null;
			boolean block = matcher.group(3) != null;
			boolean remove = line && remover.isRemoveSingleLines() || block && remover.isRemoveMultiLines();
			if (remove && (remover.isRemoveTodos() || !matcher.group().contains("TODO"))) {
				result.append(source, last, matcher.start());
				if (block && joinsWords(source, matcher.start(), matcher.end())) {
					result.append(' ');
				}
				last = matcher.end();
			}
		}
		return result.append(source, last, source.length());
	}

	private static boolean joinsWords(StringBuilder source, int start, int end) {
		return start > 0 && end < source.length() && Character.isJavaIdentifierPart(source.charAt(start - 1))
				&& Character.isJavaIdentifierPart(source.charAt(end));
	}
}
