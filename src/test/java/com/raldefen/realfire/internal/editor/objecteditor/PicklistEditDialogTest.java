package com.raldefen.realfire.internal.editor.objecteditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The picklist values of a new field, typed one per line in the Picklist Values dialog. */
class PicklistEditDialogTest {

	@Test
	void okWithNoValuesKeepsAnEmptyList() {
		Shell parent = new Shell();
		PicklistEditDialog dialog = new PicklistEditDialog(parent, null);
		dialog.setBlockOnOpen(false);
		try {
			dialog.open();
			dialog.okPressed();
			assertEquals(List.of(), dialog.getPicklist().getValues());
		} finally {
			dialog.close();
			parent.dispose();
		}
	}
}
