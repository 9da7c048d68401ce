package com.raldefen.realfire.internal.editor.objecteditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A new custom field's attributes follow its type: choosing a type fills in that type's defaults. */
class CustomFieldEditorTest {

	@Test
	void encryptedTextGetsItsMaskDefaults() {
		CustomFieldEditor field = new CustomFieldEditor().withAttribute("Type", "Text (Encrypted)");
		assertEquals("*", field.getMaskChar());
		assertEquals("All", field.getMaskType());
	}
}
