// Stand-in for the comment remover library's RegexSelector (com.commentremover), written from its
// callers.
package com.commentremover.handling;

public class RegexSelector {
	/**
	 * Java-like sources: group 1 matches a string, text block or character literal (kept), group 2 a
	 * line comment, group 3 a block comment.
	 */
	private static final String JAVA = "(\"\"\"[\\s\\S]*?\"\"\"|\"(?:\\\\.|[^\"\\\\\\r\\n])*\"|'(?:\\\\.|[^'\\\\\\r\\n])*')"
			+ "|(//[^\\r\\n]*)|(/\\*[\\s\\S]*?\\*/)";

	public static String getRegexByFileType(String fileType) {
		if ("java".equalsIgnoreCase(fileType)) {
			return JAVA;
		}
		throw new IllegalArgumentException("No comment pattern for file type " + fileType);
	}
}
