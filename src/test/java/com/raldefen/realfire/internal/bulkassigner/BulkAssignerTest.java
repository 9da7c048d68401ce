package com.raldefen.realfire.internal.bulkassigner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bulk assigner's three tabs need an Enterprise licence: without one each only says so. */
class BulkAssignerTest {
	@Test
	void refusesEveryTabWithoutAnEnterpriseLicence(@TempDir Path workspace) throws Exception {
		Shell shell = new Shell();
		try {
			Composite assigner = (Composite) new BulkAssignerInput(StandInConnection.open(workspace)).createWidget(shell);
			CTabFolder tabs = (CTabFolder) Arrays.stream(assigner.getChildren()).filter(c -> c instanceof CTabFolder).findFirst().get();
			List<String> messages = Arrays.stream(tabs.getItems())
					.map(t -> ((Label) ((Composite) ((Composite) t.getControl()).getChildren()[0]).getChildren()[0]).getText()).toList();
			assertEquals(List.of("Permission Set assigner is not available in this edition",
					"Permission Set License assigner is not available in this edition",
					"Group assigner is not available in this edition"), messages);
		} finally {
			shell.dispose();
			StandInConnection.close();
		}
	}
}
