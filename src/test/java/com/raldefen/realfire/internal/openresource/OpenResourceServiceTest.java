/*
 * Registers the org from StandInConnection.Listed as a JUnit extension and fetches its Explorer
 * details. It then calls the private searchMetadata of OpenResourceService by reflection with the
 * text "project". The UI labels of the results are sorted before comparing, so the search's own
 * order does not matter.
 */
package com.raldefen.realfire.internal.openresource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.openresource.model.OpenResourceSettings;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionResolver;

import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Open Resource's metadata half (past search's licence check): the org's components matching the text. */
class OpenResourceServiceTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	@SuppressWarnings("unchecked")
	void findsMetadataComponentsByName() throws Exception {
		ExplorerConnectionResolver.INSTANCE.resolve(org.con).fetchDetails(new NullProgressMonitor()); // as the Explorer shows it
		// The parameter types must match the private method's signature exactly, or
		// getDeclaredMethod throws NoSuchMethodException.
		Method search = OpenResourceService.class.getDeclaredMethod("searchMetadata", SalesforceConnection.class,
				String.class, List.class, OpenResourceSettings.class, IProgressMonitor.class);
		// The method is private, so invoke would fail with IllegalAccessException without this.
		search.setAccessible(true);
		List<ResourceItem> found = (List<ResourceItem>) search.invoke(OpenResourceService.instance, org.con, "project",
				List.of("project"), new OpenResourceSettings(), new NullProgressMonitor());
		// The search text is lower case while every label holds "Project", so matching is expected
		// to ignore case. Classes, objects, triggers and workflows are all expected among the
		// hits.
		assertEquals(List.of("classes/ProjectController.cls", "objects/Project__c.object", "triggers/ProjectTrigger.trigger",
				"workflows/Project__c.workflow"),
				found.stream().map(ResourceItem::getUILabel).sorted().toList());
	}
}
