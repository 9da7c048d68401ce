/*
 * Runs the same SOQL on two StandInConnection orgs, Source and Target, and builds a side-by-side
 * CompareModel that matches records by Name. The tests check row status, the difference and
 * changed filters, pushing a source value to the target and reverting a push. A difference between
 * the orgs comes from saving a target edit through the connection, from narrowing the target
 * query, or from editing a target record inside the model. Both orgs are started once for the
 * class, so a change saved to an org in one test remains for the tests that run after it.
 */
package com.raldefen.realfire.internal.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.comparedata.DiffFilter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compares the Project__c records of two stand-in orgs, as ComparePanel does, and pushes a difference. */
class CompareModelTest {
	/**
	 * Runs on both orgs, and its parsed field list gives the compared fields.
	 */
	private static final String SOQL = "select Id, Name, Status__c, Budget__c from Project__c";
	private static StandInConnection source, target;
	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@BeforeAll
	static void start(@TempDir Path workspace) throws Exception {
		StandInConnection.useWorkspace(workspace);
		source = new StandInConnection("Source");
		target = new StandInConnection("Target");
	}

	@AfterAll
	static void stop() {
		source.stop();
		target.stop();
	}

	private CompareModel compare() {
		return compare(SOQL);
	}

	/**
	 * The source always runs SOQL; only the target query varies. Name is the one compare key.
	 */
	private CompareModel compare(String targetSoql) {
		return new CompareModel(LayoutMode.side_by_side, source.con.runSoql(SOQL, monitor), target.con.runSoql(targetSoql, monitor),
				"Project__c", SfSqlUtils.parseSoql(SOQL).getFields(), List.of("Name"));
	}

	@Test
	void comparesRecordsByKeyAndPushesAChangeToTheTarget() {
		SalesforceConnection t = target.con;
		// Saves Status__c Done on the target record, so the source's In Progress now differs from
		// it and the row compares as Modified.
		var rec = t.runSoql("select Id, Status__c from Project__c where Name = 'Rocket Skates Rollout'", monitor).getRecords().get(0);
		rec.updateField("Status__c", "Done");
		t.updateRecords(new SfdcRecordSet(t.getObjectDetailsCached("Project__c", monitor), List.of(rec)), monitor);

		CompareModel model = compare();
		// Three records matched by Name and the four fields of SOQL.
		assertEquals("Showing 3 Values and 4 Fields (Compared by: Name)", model.getSummary());
		assertEquals("Modified", model.getRowStatus(row(model, "Rocket Skates Rollout")));
		// Only the Modified row survives the difference filter.
		model.setFilterMode(DiffFilter.difference);
		assertEquals(List.of("Rocket Skates Rollout"), model.getRows().stream().map(ValueItem::getKey).collect(Collectors.toList()));

		ValueItem row = model.getRows().get(0);
		FieldItem status = model.getVisibleFields().stream().filter(f -> f.getFieldName().equals("Status__c")).findFirst().get();
		// Copies the source's Status__c into the target record: one pending target change, the
		// target shows In Progress again, and the source side is untouched.
		model.pushToTarget(status, row);
		assertEquals(1, model.getTargetChanges().size());
		assertEquals("In Progress", model.getTargetRecord(row).getValue("Status__c"));
		assertTrue(model.getSourceChanges().isEmpty());
	}

	/** Reverting a pushed record on its target column drops the copy, not the source record. */
	@Test
	void revertingAPushedRecordKeepsTheSourceRecord() {
		// The target query leaves this record out, so its row has a source record only and the
		// push has to create a target copy.
		CompareModel model = compare(SOQL + " where Name != 'Rocket Skates Rollout'");
		ValueItem row = row(model, "Rocket Skates Rollout");
		model.pushToTarget(model.getVisibleFields().get(0), row);
		model.revertValue(model.getVisibleFields().get(1), row);
		assertNotNull(model.getSourceRecord(row));
		assertNull(model.getTargetRecord(row));
	}

	/** A pending edit stays one change under new compare keys, and the Changed filter finds its row. */
	@Test
	void aPendingEditStaysOneChangeUnderNewCompareKeys() {
		CompareModel model = compare();
		// Edits the target record in the model without saving it.
		model.getTargetRecord(row(model, "Rocket Skates Rollout")).updateField("Status__c", "On Hold");
		// Rebuilding rows under Name plus Budget__c must carry the edit over as one change,
		// neither lost nor counted twice.
		model.setCompareKeys(List.of("Name", "Budget__c"));
		assertEquals(1, model.getTargetChanges().size());
		model.setFilterMode(DiffFilter.changed);
		// The changed filter keeps exactly the row holding that edit.
		assertEquals(1, model.getRows().size());
	}

	private ValueItem row(CompareModel model, String key) {
		// The first row with that key; get() throws when none matches, which fails the test.
		return model.getRows().stream().filter(r -> r.getKey().equals(key)).findFirst().get();
	}
}
