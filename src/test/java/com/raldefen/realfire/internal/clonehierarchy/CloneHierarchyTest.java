/*
 * Walks a parent/child tree one level at a time, starting from a single account id. Each load call
 * fetches a node's details and returns the labels of its children, and the next level is taken
 * from those children. The root needs a connection and a TreeViewer; the viewer lives in a
 * throwaway shell that is disposed at the end.
 */
package com.raldefen.realfire.internal.clonehierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.raldefen.realfire.internal.clonehierarchy.model.CloneHierarchyBase;
import com.raldefen.realfire.internal.clonehierarchy.model.CloneHierarchyRoot;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The tree of a record with its parent and child records, as the parent/child browser loads it. */
class CloneHierarchyTest {

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	private static List<String> load(CloneHierarchyBase node) {
		// Any error reported during the fetch fails the test at once.
		node.fetchDetails(null, e -> fail(e), new NullProgressMonitor());
		return node.getChildren().stream().map(c -> c.getLabel().getString()).toList();
	}

	@Test
	void loadsARecordsParentsAndChildren() {
		Shell shell = new Shell();
		try {
			CloneHierarchyRoot root = new CloneHierarchyRoot(List.of("001000000000001AAA"));
			root.setConn(org.con).setViewer(new TreeViewer(shell));
			assertEquals(List.of("Accounts (Account)"), load(root));
			CloneHierarchyBase accounts = root.getChildren().get(0);
			assertEquals(List.of("Acme Corporation [Id=001000000000001AAA]"), load(accounts));
			CloneHierarchyBase acme = accounts.getChildren().get(0);
			// Below the record, its relations split into a parents node and a children node; each
			// label carries the count of entries beneath it, one owner and four child
			// relationships.
			assertEquals(List.of("Parents [1]", "Children [4]"), load(acme));
			// a blank parent (ParentId) and the audit users are left out
			assertEquals(List.of("Owner (User)> Ada Admin [Id=005000000000001AAA]"), load(acme.getChildren().get(0)));
			// Each child relationship is listed by its name, with the object in brackets and the
			// loaded count out of the total, for example two of two contacts.
			assertEquals(List.of("ChildAccounts (Account) [1 of 1]", "Contacts (Contact) [2 of 2]",
					"Opportunities (Opportunity) [2 of 2]", "Projects__r (Project__c) [1 of 1]"), load(acme.getChildren().get(1)));
		} finally {
			shell.dispose();
		}
	}
}
