/*
 * Replaces the ConnectionService list with one SalesforceConnection named Org1. It writes a cached
 * custom object Project__c, with one picklist field, and a cached ApexClass list into Org1's
 * workspace. It then refreshes MetadataDbManager and runs MetadataDbInitializer. SQL against
 * MetadataDb must then find the connection, object, field, picklist value and metadata row, plus
 * an OBJECT table in the REALFIRE schema. MetadataDb is closed once after all tests.
 */
package com.raldefen.realfire.internal.metadatadb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataList;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metadata db loaded from a connection's cached object describes and metadata lists, as the SQL view asks for it. */
class MetadataDbInitializerTest {
	@TempDir
	static Path ws;

	@BeforeAll
	static void workspace() throws Exception {
		StandInConnection.useWorkspace(ws);
	}

	@AfterAll
	static void close() {
		// MetadataDb is a shared singleton, so it is closed once after all tests rather than per
		// test.
		MetadataDb.INSTANCE.close();
	}

	/**
	 * Runs one parameterised query and returns column 1 of each row as a string, in result order;
	 * an empty result gives an empty list.
	 */
	private static List<String> query(String sql, Object... args) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement ps = MetadataDb.INSTANCE.getConnection().prepareStatement(sql)) {
			// JDBC parameters count from 1, so args[0] fills the first "?".
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	@Test
	void loadsCachedObjectsAndMetadataIntoTheDb() throws Exception {
		WorkspaceManager wm = WorkspaceManager.instance;
		SalesforceConnection org = new SalesforceConnection(new ConnectionConfig().setName("Org1"));
		List<SalesforceConnection> conns = ConnectionService.INSTANCE.getConnections();
		conns.clear();
		conns.add(org);

		SobjectField status = new SobjectField().setType("picklist").setPicklistValues(List.of(
				new PicklistValue().setLabel("Open").setValue("Open").setActive(true)));
		status.setName("Status__c");
		SobjectDetails project = new SobjectDetails().setCustom(true).setFields(List.of(status));
		project.setName("Project__c");
		wm.saveSobjectDetails(org, project);
		JsonMapper.INSTANCE.writeFile(wm.getMetadataDir(org) + "/ApexClass.json", new MetadataList(MetadataType.ApexClass,
				null, List.of(new MetadataResource(MetadataType.ApexClass, "Foo"))));

		// The refresh runs before initialize, in the order the test relies on.
		MetadataDbManager.INSTANCE.refresh();
		MetadataDbInitializer.instance.initialize(false, new NullProgressMonitor());

		assertEquals(List.of("Org1"), query("SELECT name FROM CONN"));
		// The boolean custom column is used directly as the condition, and Project__c was saved
		// with setCustom(true).
		assertEquals(List.of("Project__c"), query("SELECT name FROM OBJECT WHERE conn = ? AND custom", "Org1"));
		assertEquals(List.of("picklist"), query("SELECT type FROM FIELD WHERE object = ? AND name = ?", "Project__c", "Status__c"));
		// The picklist value "Open" is keyed by the field name Status__c, not by its object.
		assertEquals(List.of("Open"), query("SELECT value FROM PICKLISTVALUE WHERE field = ?", "Status__c"));
		assertEquals(List.of("ApexClass"), query("SELECT type FROM METADATA WHERE fullName = ?", "Foo"));
		// the first sample of the new SQL editor lists the tables of the REALFIRE schema
		assertTrue(query("select table_name from information_schema.tables where table_schema = 'REALFIRE' order by table_name").contains("OBJECT"));
	}
}
