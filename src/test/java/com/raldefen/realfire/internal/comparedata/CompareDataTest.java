/*
 * Adds two StandInConnection orgs, Source and Target, to ConnectionService, so it holds
 * connections with the names the CompareDataProfiles below give. Each profile is run through
 * CompareDataManager to a CompareDataModel. The tests check matching when the target match fields
 * are blank, copying a record the target lacks, reverting that copy, and the layout
 * CompareDataView gives a comparison. The connections are added once before all tests and removed
 * after them.
 */
package com.raldefen.realfire.internal.comparedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.crosstable.CrossTableView;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.comparedata.model.CompareDataProfile;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.diff.DiffViewerEditor;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compare Data between two stand-in orgs, run by CompareDataManager as the view runs a profile. */
class CompareDataTest {
	private static StandInConnection source, target;

	@BeforeAll
	static void start(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		source = new StandInConnection("Source");
		target = new StandInConnection("Target");
		// The shared service now holds connections named Source and Target.
		ConnectionService.INSTANCE.getConnections().addAll(List.of(source.con, target.con));
	}

	@AfterAll
	static void stop() {
		// Removed again so later tests using ConnectionService.INSTANCE do not see them.
		ConnectionService.INSTANCE.getConnections().removeAll(List.of(source.con, target.con));
		source.stop();
		target.stop();
	}

	/** Source matched on Name, Target Match Fields left blank. */
	private CompareDataModel compare(String targetSoql) {
		CompareDataProfile profile = new CompareDataProfile();
		profile.conn1 = "Source";
		profile.conn2 = "Target";
		profile.soql1 = "select Id, Name, Status__c from Project__c";
		// A null target query is also run by blankTargetMatchFieldsMatchOnTheSourceOnes, and all
		// six rows then come back Same.
		profile.soql2 = targetSoql;
		profile.matchFields1 = "Name";
		return CompareDataManager.instance.executeCompare(profile, new NullProgressMonitor());
	}

	@Test
	void blankTargetMatchFieldsMatchOnTheSourceOnes() {
		CompareDataModel model = compare(null);
		// distinct collapses the statuses to one entry only when every row has the same one.
		assertEquals(List.of("Same"), model.getRows().stream().map(model::getRowStatus).distinct().collect(Collectors.toList()));
		assertEquals(6, model.getRows().size());
	}

	@Test
	void copiesARecordTheTargetLacksToTheTarget() {
		// The target query leaves this record out, so its row exists in the source only.
		CompareDataModel model = compare("select Id, Name, Status__c from Project__c where Name != 'Rocket Skates Rollout'");
		CompareRecord row = model.getRows().stream().filter(r -> r.getLabel().equals("Rocket Skates Rollout")).findFirst().get();
		assertEquals("Added", model.getRowStatus(row));
		// Copying on the first column creates a new target record carrying the source's Status__c.
		model.copyToTarget(model.getColumns().get(0), row);
		SfdcRecord copy = model.getTargetRecord(row);
		assertTrue(copy.isNew());
		assertEquals("In Progress", copy.getValue("Status__c"));
	}

	/** Revert Changes on the source row's target cell drops the copy, not the source record. */
	@Test
	void revertingACopyOnTheSourceRowKeepsTheSourceRecord() {
		CompareDataModel model = compare("select Id, Name, Status__c from Project__c where Name != 'Rocket Skates Rollout'");
		CompareRecord row = model.getRows().stream().filter(r -> r.getLabel().equals("Rocket Skates Rollout")).findFirst().get();
		model.copyToTarget(model.getColumns().get(0), row);
		model.revertCell(model.getColumns().get(1), row);
		assertNotNull(model.getSourceRecord(row));
		assertNull(model.getTargetRecord(row));
		// No changed target record is left, so the copy leaves no pending change behind.
		assertTrue(model.getChangedTargetRecords().isEmpty());
	}

	/** The view shows a comparison with the diff viewer, which its cell selection fills, beside the grid. */
	@Test
	void theComparisonIsShownWithADiffViewerBesideTheGrid() throws Exception {
		Shell shell = new Shell();
		try {
			CompareDataView view = new CompareDataView(shell, source.con, target.con, null);
			// showComparison is private; reflection calls it directly with a model from
			// compare(null).
			Method show = CompareDataView.class.getDeclaredMethod("showComparison", CompareDataModel.class);
			show.setAccessible(true);
			show.invoke(view, compare(null));
			// reduce((a, b) -> b) keeps the last SubscribedComposite child of the view.
			Composite grid = Arrays.stream(view.getChildren()).filter(c -> c instanceof SubscribedComposite).map(c -> (Composite) c)
					.reduce((a, b) -> b).get();
			// That composite's first child holds the split: the grid first, the diff viewer
			// second.
			Control[] split = ((Composite) grid.getChildren()[0]).getChildren();
			assertTrue(split[0] instanceof CrossTableView);
			assertTrue(split[1] instanceof DiffViewerEditor);
		} finally {
			shell.dispose();
		}
	}
}
