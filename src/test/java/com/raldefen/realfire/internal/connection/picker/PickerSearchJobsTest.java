package com.raldefen.realfire.internal.connection.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The object and field pickers filter the stand-in org's objects and fields by wildcard, on name or label. */
class PickerSearchJobsTest {
	private static SalesforceConnection con;

	@TempDir
	static Path workspace;

	@BeforeAll
	static void connect() throws Exception {
		Display.getDefault(); // the test thread is the UI thread the jobs hand their results to
		con = StandInConnection.open(workspace);
	}

	@AfterAll
	static void disconnect() {
		StandInConnection.close();
	}

	@Test
	void searchesObjectsByNameOrLabel() {
		List<String> found = new ArrayList<>();
		// "project" is the label of Project__c, not its name
		new SobjectSearchJob(con.getSobjectsList(false).getSobjects(), " PROJECT ",
				l -> l.forEach(s -> found.add(s.getName()))).run(new NullProgressMonitor());
		assertEquals(List.of("Project__c"), found);
	}

	@Test
	void searchesFieldsByNameOrLabel() {
		List<String> found = new ArrayList<>();
		NullProgressMonitor monitor = new NullProgressMonitor();
		// the labels of Id and Name are "Project ID" and "Project Name"
		new FieldSearchJob(con.getObjectDetailsCached("Project__c", monitor), " Project* ",
				l -> l.forEach(f -> found.add(f.getName()))).run(monitor);
		assertEquals(List.of("Id", "Name"), found);
	}
}
