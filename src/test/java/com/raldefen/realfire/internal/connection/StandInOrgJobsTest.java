/*
 * Runs record inserts, updates and deletes, anonymous Apex, and metadata list, retrieve and deploy
 * on the listed connection, and checks each against a fresh query of the org. The Project__c
 * describe is fetched once for the class, and every record set the tests build carries it. count()
 * checks results by counting Project__c rows through the partner API. All tests share one org, so
 * rows that a test inserts and does not delete stay for the rest of the class.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.api.RestApi;
import com.raldefen.realfire.internal.connection.metadata.MetadataService;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Jobs of a connection to the stand-in org: record DML, anonymous Apex and metadata list, retrieve
 * and deploy. The connection gets its clients as doConnect builds them (doConnect itself also needs a
 * licence, the workspace and the UI).
 */
class StandInOrgJobsTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	private static SalesforceConnection con;
	private static PartnerApi partner;
	private static SobjectDetails project;
	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@BeforeAll
	static void describe() {
		con = org.con;
		partner = new PartnerApi(con, con.getSession());
		project = new RestApi(con, con.getSession()).describeSobject("Project__c", new HashMap<>());
	}

	/**
	 * Copies the varargs into a new ArrayList rather than handing over the immutable List.of
	 * result.
	 */
	private SfdcRecordSet projects(SfdcRecord... records) {
		return new SfdcRecordSet(project, new ArrayList<>(List.of(records)));
	}

	/**
	 * where is appended as is after "where", so callers quote string values themselves; the result
	 * is the number of matching Project__c rows.
	 */
	private int count(String where) {
		return partner.executeSoql("select Id from Project__c where " + where).getSize();
	}

	@Test
	void insertsUpdatesAndDeletesRecords() {
		// All values are given as strings, including the number, date and boolean; the count query
		// below checks that they arrive typed, as 2500.5, 2025-01-31 and true.
		SfdcRecord rec = new SfdcRecord().setNew(true).setField("Name", "Stand-in Rollout").setField("Status__c", "Planned")
				.setField("Budget__c", "2500.5").setField("Start_Date__c", "2025-01-31").setField("Is_Billable__c", "true");
		con.insertRecords(projects(rec), monitor);
		assertTrue(rec.getErrors().isEmpty(), rec.getErrors().toString());
		// A successful insert sets the record's Id and clears its new flag.
		assertTrue(rec.getId().startsWith("a01") && !rec.isNew());
		assertEquals(1, count("Name = 'Stand-in Rollout' and Budget__c = 2500.5 and Start_Date__c = 2025-01-31 and Is_Billable__c = true"));

		rec.updateField("Status__c", "Done");
		// Updating to null must blank the field in the org, which the Budget__c = null filter
		// below checks.
		rec.updateField("Budget__c", null);
		con.updateRecords(projects(rec), monitor);
		assertTrue(rec.getErrors().isEmpty(), rec.getErrors().toString());
		assertEquals(1, count("Id = '" + rec.getId() + "' and Status__c = 'Done' and Budget__c = null"));

		// Deletes by the Id the insert set; a count of 0 shows the row is gone.
		con.deleteRecords(projects(rec), monitor);
		assertTrue(rec.getErrors().isEmpty(), rec.getErrors().toString());
		assertEquals(0, count("Id = '" + rec.getId() + "'"));
	}

	/** A record failing a check gets an error and stays out of the request; a readonly connection sends nothing. */
	@Test
	void checksRecordsAndRefusesWritesOnAReadonlyConnection() {
		SfdcRecord unknownField = new SfdcRecord().setNew(true).setField("Name", "Bad Project").setField("Nope__c", 1);
		SfdcRecord good = new SfdcRecord().setNew(true).setField("Name", "Good Project");
		SfdcRecord noId = new SfdcRecord();
		// Both records go in one call, so the bad field on one must not stop the other: only Good
		// Project reaches the org.
		con.insertRecords(projects(unknownField, good), monitor);
		// noId has no Id, so the delete records an error on it instead of sending it.
		con.deleteRecords(projects(noId), monitor);
		assertEquals(List.of("Invalid sfdc field [Nope__c]"), unknownField.getErrors());
		assertNull(unknownField.getId());
		assertEquals(List.of("Id cannot be blank for delete"), noId.getErrors());
		assertEquals(1, count("Name = 'Good Project'"));
		assertEquals(0, count("Name = 'Bad Project'"));

		// The flag is reset in finally so that a failed assertion does not leave the shared
		// connection readonly for later tests.
		con.getConfig().setReadonly(true);
		try {
			SfdcRecord blocked = new SfdcRecord().setNew(true).setField("Name", "Blocked Project");
			assertThrows(BusinessException.class, () -> con.insertRecords(projects(blocked), monitor));
			assertEquals(0, count("Name = 'Blocked Project'"));
		} finally {
			con.getConfig().setReadonly(false);
		}
	}

	/** A Save ends as the results view's does: a failed insert or update keeps its error and change for the next Save. */
	@Test
	void keepsFailedInsertsAndUpdatesForTheNextSave() {
		SfdcRecord insert = new SfdcRecord().setNew(true).setField("Name", "Bad Project").setField("Nope__c", 1);
		// Takes an existing row from the org, so the update has a real Id and fails only on the
		// unknown field.
		SfdcRecord update = con.runSoql("select Id, Name from Project__c limit 1", monitor).getRecords().get(0);
		update.updateField("Nope__c", 1);
		// rows holds both records, while the insert and the update each go in a set of their own;
		// the saved calls then run on rows.
		SfdcRecordSet rows = projects(insert, update);
		con.insertRecords(projects(insert), monitor);
		con.updateRecords(projects(update), monitor);
		// After both saved calls, each failed record must still carry its new or updated flag
		// along with its errors.
		rows.updatesSaved();
		rows.insertsSaved();
		assertTrue(insert.isNew() && insert.isErrored(), insert.getErrors().toString());
		assertTrue(update.isUpdated() && update.isErrored(), update.getErrors().toString());
	}

	/** The log is written at the chosen levels, which its header names. */
	@Test
	void executesAnonymousApexAndReadsItsDebugLog() {
		// APEX_CODE at FINEST and DB at NONE; the header assertion below expects these categories
		// in this order, after the API version.
		DebugLogLevels levels = new DebugLogLevels().set(LogCategory.APEX_CODE, LogLevel.FINEST).set(LogCategory.DB, LogLevel.NONE);
		// System.debug is on the second line of the code, which is why the expected log line
		// carries [2].
		var response = con.executeApex("Integer n = 42;\nSystem.debug('the answer');", levels, true);
		assertTrue(response.isCompiled() && response.isSuccess());
		assertTrue(response.getLogText().startsWith("58.0 APEX_CODE,FINEST;DB,NONE\n"), response.getLogText());
		assertTrue(response.getLogText().contains("USER_DEBUG|[2]|DEBUG|the answer"), response.getLogText());
		// The log text in the response must equal the text of the debug log file.
		assertEquals(response.getLogText(), Dtils.readFile(response.getDebugLog().getFile()));
	}

	@Test
	void listsRetrievesAndDeploysApexClasses() throws Exception {
		MetadataService metadata = con.getMetadataService();
		List<MetadataResource> classes = metadata.listMetadata(MetadataType.ApexClass);
		// Names are sorted before the comparison, so the order listMetadata returns is not relied
		// on.
		assertEquals(List.of("AccountService", "ProjectController"), classes.stream().map(MetadataResource::getFullName).sorted().toList());

		RetrieveResult retrieved = metadata.retrieve(classes, monitor);
		assertTrue(retrieved.isSuccess());
		assertEquals(2, retrieved.getComponentsRetrieved());
		Path cls = new File(retrieved.getRetrieveDir(), "classes/AccountService.cls").toPath();
		// Puts a marker comment after the first brace of the retrieved AccountService source, so
		// the deploy carries a change that the Body query can find.
		Files.writeString(cls, Files.readString(cls).replaceFirst("\\{", "{ // deployed by the test"));

		// The whole retrieve folder is zipped back into a package and deployed.
		assertTrue(metadata.deploy(MetadataUtils.createPackageZipBytes(retrieved.getRetrieveDir()), monitor).isSuccess());
		Object body = partner.executeSoql("select Body from ApexClass where Name = 'AccountService'").getRecords()[0].getField("Body");
		assertTrue(body.toString().contains("// deployed by the test"), body.toString());
		// cleanup is reached only when every assertion above has passed.
		retrieved.cleanup();
	}
}
