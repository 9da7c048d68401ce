/*
 * Builds the async SOQL view in a new shell over the workspace that StandInConnection sets up,
 * then checks the view's only child: a composite whose first child is the refusal label.
 */
package com.raldefen.realfire.internal.asyncsoql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The async SOQL view needs an Essential+ licence: without one it lists no entries and says so. */
class AsyncSoqlViewTest {
	@Test
	void refusesWithoutAnEssentialPlusLicence(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		Shell shell = new Shell();
		try {
			AsyncSoqlView widget = new AsyncSoqlView(shell);
			// A single child means no entry list was built next to the message.
			assertEquals(1, widget.getChildren().length);
			Label message = (Label) ((Composite) widget.getChildren()[0]).getChildren()[0];
			assertEquals("Async Soqls feature is available in Essential+ editions", message.getText());
		} finally {
			shell.dispose();
		}
	}
}
