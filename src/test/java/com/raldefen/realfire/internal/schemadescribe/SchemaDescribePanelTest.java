/*
 * Creates the Schema Describe panel on the connection that the StandInConnection.Listed extension
 * supplies, and reads the first item of the panel's first child, its toolbar.
 */
package com.raldefen.realfire.internal.schemadescribe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Schema Describe's toolbar begins with the button that makes and edits its profiles. */
class SchemaDescribePanelTest {

	/**
	 * Static, so JUnit registers the extension for the whole class; org.con is the connection the
	 * tests use.
	 */
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void showsTheManageProfilesButton() {
		Shell shell = new Shell();
		try {
			// The cast relies on the toolbar being the panel's first child; adding a control
			// before it breaks this test.
			ToolBar toolbar = (ToolBar) new SchemaDescribePanel(shell, org.con).getChildren()[0];
			assertEquals("Manage profiles", toolbar.getItem(0).getText());
		} finally {
			shell.dispose();
		}
	}
}
