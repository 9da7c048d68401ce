/*
 * Builds the metadata dependency editor widget for all ApexClass components on a StandInConnection
 * org that lacks the needed licence. The panel must hold one child, and that child's first child
 * must be a label starting with the Professional+ notice.
 */
package com.raldefen.realfire.internal.metadatadependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Metadata dependency analysis needs a Professional+ licence: without one the editor only says so. */
class MetadataDependencyTest {
	@Test
	void refusesWithoutAProfessionalLicence(@TempDir Path workspace) throws Exception {
		Shell shell = new Shell();
		try {
			// The cast relies on createWidget returning a Composite for an unlicensed org.
			Composite panel = (Composite) new MetadataDependencyEditorInput(StandInConnection.open(workspace), MetadataType.ApexClass, "all")
					.createWidget(shell);
			assertEquals(1, panel.getChildren().length);
			Label message = (Label) ((Composite) panel.getChildren()[0]).getChildren()[0];
			// startsWith lets the notice continue after that prefix; on failure, the label's
			// actual text is shown as the message.
			assertTrue(message.getText().startsWith("Metadata Dependency feature is available in Professional+"), message.getText());
		} finally {
			// The shell is disposed before StandInConnection closes.
			shell.dispose();
			StandInConnection.close();
		}
	}
}
