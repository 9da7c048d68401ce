/*
 * Runs DetailsRetrievalJob and ComponentGroupRetrievalJob directly with a NullProgressMonitor on
 * the test's own thread, against the org from StandInConnection.Listed. Each test first wires the
 * objects group to the connection. The first test records each listener callback as a string, so
 * both the order of the callbacks and their counts are checked.
 */
package com.raldefen.realfire.internal.retrieval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.internal.model.ComponentType;
import com.raldefen.realfire.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The explorer's retrieval jobs against the stand-in org, run on the UI thread of the test. */
class RetrievalJobsTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	/**
	 * JUnit creates a new instance for each test by default, so each test gets a fresh group.
	 */
	private final ComponentGroup objects = new ComponentGroup(ComponentType.OBJECTS);

	@Test
	void retrievesTheDetailsOfObjects() {
		// The group is wired to the connection before the ObjectComponents are built under it and
		// before any job runs.
		objects.wireUpHierarchy(org.con);
		List<ObjectComponent> list = List.of(new ObjectComponent(objects, "Account"), new ObjectComponent(objects, "Project__c"));
		List<String> events = new ArrayList<>();
		new DetailsRetrievalJob(list, false, new RetrievalListener() {
			public void detailsRetrieved(ObjectComponent co, int totalCount, int retrieved) {
				events.add(co.getFullName() + " " + retrieved + "/" + totalCount);
			}

			public void completed() {
				events.add("completed");
			}
		}).run(new NullProgressMonitor());
		// Traced: each object is reported in list order with a running count over the total of 2,
		// then completed is called once.
		assertEquals(List.of("Account 1/2", "Project__c 2/2", "completed"), events);
		assertTrue(list.get(1).isDetailsAvailable());
	}

	@Test
	void retrievesAComponentGroup() {
		objects.wireUpHierarchy(org.con);
		List<String> done = new ArrayList<>();
		// run must return an OK status, and the callback must add "ok" exactly once.
		assertTrue(new ComponentGroupRetrievalJob(objects, () -> done.add("ok"), null, true).run(new NullProgressMonitor()).isOK());
		assertEquals(List.of("ok"), done);
	}
}
