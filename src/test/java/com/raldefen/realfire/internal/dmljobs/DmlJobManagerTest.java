/*
 * Checks DmlJobManager.instance and DmlJobsView without an Enterprise licence. The view shows only
 * its message, and submitDml refuses without adding a job or writing the counters file.
 * renameConnection still rewrites the stored jobs file. The manager is a shared singleton, so the
 * rename test removes the job it added in finally.
 */
package com.raldefen.realfire.internal.dmljobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.dmljobs.model.DmlJobs;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** DML jobs need an Enterprise licence; renaming a connection still renames it in the stored jobs. */
class DmlJobManagerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private final WorkspaceManager ws = WorkspaceManager.instance;

	@Test
	void refusesWithoutAnEnterpriseLicence() {
		Shell shell = new Shell();
		try {
			DmlJobsView view = new DmlJobsView(shell);
			// One child, a composite whose first child is the message label.
			assertEquals(1, view.getChildren().length);
			Label message = (Label) ((Composite) view.getChildren()[0]).getChildren()[0];
			assertEquals("DML Jobs feature is available in Enterprise edition", message.getText());
		} finally {
			shell.dispose();
		}
		// The job count taken first shows that the refusal adds no job.
		int jobs = DmlJobManager.instance.getJobs().size();
		assertThrows(LicenseException.class, () -> DmlJobManager.instance.submitDml(org.con, "delete [select Id from Project__c]"));
		assertEquals(jobs, DmlJobManager.instance.getJobs().size());
		// The counters file is not created either.
		assertFalse(new File(ws.getDmlExecutionsCountersPath()).exists());
	}

	@Test
	void renamesTheConnectionInStoredJobs() {
		DmlJob job = new DmlJob().setConnection("OLD org").setSql("delete [select Id from Project__c]");
		DmlJobManager.instance.getJobs().add(job);
		try {
			// The old name is matched regardless of case, and the new one is written as given.
			DmlJobManager.instance.renameConnection("old ORG", "New org");
			// Read back from disk, so the rename was saved, not only changed in memory.
			DmlJobs stored = ws.readJson(ws.getDmlExecutionsPath(), DmlJobs.class);
			assertEquals("New org", stored.getItems().stream().filter(job::equals).findFirst().get().getConnection());
		} finally {
			// Removed in finally so the added job does not stay in the shared manager.
			DmlJobManager.instance.getJobs().remove(job);
		}
	}
}
