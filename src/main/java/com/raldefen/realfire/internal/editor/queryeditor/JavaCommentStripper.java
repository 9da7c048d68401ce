package com.raldefen.realfire.internal.editor.queryeditor;

import com.commentremover.app.CommentRemover;
import com.commentremover.handling.RegexSelector;
import com.commentremover.processors.JavaFileProcessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaCommentStripper extends JavaFileProcessor {

	/**
	 * Shared by all instances and built once, when the class loads.
	 */
	private static CommentRemover remover = new CommentRemover.CommentRemoverBuilder().removeJava(true)
			.removeTodos(true)
			.removeSingleLines(true)
			.removeMultiLines(true).build();

	public JavaCommentStripper() {
		super(remover);
	}

	public String removeComments(String source) {
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile(RegexSelector.getRegexByFileType("java"));
		Matcher m = p.matcher(source);

		return super.doRemoveOperation(new StringBuilder(source), m).toString();
	}
}
