package com.raldefen.realfire.internal.view.soqlresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The results view's query job (run on the test thread, which is the UI thread) and its grid model. */
class SoqlQueryJobTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	/** What the job hands to its success or failure callback. */
	private static Object run(SoqlQueryState state) {
		AtomicReference<Object> out = new AtomicReference<>();
		new SoqlQueryJob(state, new ScriptExecutionOptions(), -1, out::set, out::set).run(new NullProgressMonitor());
		return out.get();
	}

	/** A query's first page, then "fetch more" (the next-page URL) adding the rest; the grid model shows them. */
	@Test
	void runsAQueryAndFetchesItsNextPageIntoTheGridModel() {
		List<SfdcRecord> bulk = new ArrayList<>();
		for (int i = 0; i < 201; i++)
			bulk.add(new SfdcRecord().setNew(true).setField("Name", "Bulk"));
		NullProgressMonitor m = new NullProgressMonitor();
		org.con.insertRecords(new SfdcRecordSet(org.con.getObjectDetailsCached("Project__c", m), bulk), m);

		SoqlQueryState first = (SoqlQueryState) run(
				new SoqlQueryState(org.con, "select Id, Name, Status__c from Project__c order by Name desc").setBatchSize(200));
		assertEquals(200, first.getRecords().size());
		assertFalse(first.isDone());
		SoqlQueryState all = (SoqlQueryState) run(first);
		assertTrue(all.isDone());

		SoqlDataModel model = new SoqlDataModel(new SoqlResultHost() {
			public boolean isShowFieldInfo() {
				return false;
			}

			public void updateFieldValue(SfdcRecord record, String fieldName, Object value) {
			}
		}, new SoqlQueryConfig(), false);
		model.setQueryState(all);
		assertEquals(204, model.getColumnCount());
		assertEquals(3, model.getRowCount());
		assertEquals("Name", model.getRowHeaderText(1));
		assertEquals("Rocket Skates Rollout", model.getCellValue(1, 0));
		assertEquals("On Hold", model.getCellValue(2, 1));
	}

	/** Hiding formula fields of a result with no object described (sobject null) keeps its fields. */
	@Test
	void hidesFormulaFieldsOfAResultWithoutAnObject() {
		SoqlQueryState state = new SoqlQueryState();
		state.addField("Name").addRecord(new SfdcRecord().setField("Name", "Acme"));
		SoqlDataModel model = new SoqlDataModel(new SoqlResultHost() {
			public boolean isShowFieldInfo() {
				return false;
			}

			public void updateFieldValue(SfdcRecord record, String fieldName, Object value) {
			}
		}, new SoqlQueryConfig(), true);
		model.setQueryState(state);
		model.setFilters(false, false, false, true);
		assertEquals("Acme", model.getCellValue(0, 0));
	}

	/** Single-record mode loads the record and takes its object's name as type; a bad query reaches the failure callback. */
	@Test
	void loadsASingleRecordAndReportsErrors() {
		SoqlQueryState state = new SoqlQueryState();
		state.setNewInput(org.con, "account", "001000000000002AAA");
		assertSame(state, run(state));
		assertEquals("Account", state.getType());
		assertEquals(1, state.getRecords().size());
		assertEquals("Globex", state.getRecords().get(0).getValue("Name"));

		Object error = run(new SoqlQueryState(org.con, "select Nope__c from Account"));
		assertTrue(error instanceof Exception && ((Exception) error).getMessage().contains("Nope__c"), String.valueOf(error));
	}
}
