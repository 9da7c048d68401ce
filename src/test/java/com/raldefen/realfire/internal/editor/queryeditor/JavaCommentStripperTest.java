package com.raldefen.realfire.internal.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Scripts are run without their comments, while text inside quotes stays as written. */
class JavaCommentStripperTest {

	@Test
	void removesCommentsButKeepsQuotedText() {
		String script = "select Id from Account // all accounts\n"
				+ "/* pick one */ where Website = 'http://a.example' limit 1";
		String stripped = new JavaCommentStripper().removeComments(script);

		assertEquals("select Id from Account where Website = 'http://a.example' limit 1",
				stripped.replaceAll("\\s+", " ").trim());
	}
}
