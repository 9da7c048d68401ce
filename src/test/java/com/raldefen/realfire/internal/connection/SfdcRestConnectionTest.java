/*
 * Reads the cached describe of Project__c through the listed connection, then invokes the private
 * enrichFromMetadata of the SfdcRestConnection that the connection holds in its private apiService
 * field. It checks that the Internal record type keeps its Status__c picklist with the values
 * Planned and Done, in that order.
 */
package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypePicklist;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** An object describe enriched from the object's metadata, the step that follows the licence's check. */
class SfdcRestConnectionTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void enrichmentKeepsEachRecordTypesPicklistValues() throws Exception {
		org.con.checkMetadataApiAccess();
		SobjectDetails details = org.con.getObjectDetailsCached("Project__c", new NullProgressMonitor());
		// apiService is declared on SalesforceConnection and enrichFromMetadata on
		// SfdcRestConnection, so each needs setAccessible before the method can be invoked on the
		// field's value.
		Field api = SalesforceConnection.class.getDeclaredField("apiService");
		api.setAccessible(true);
		Method enrich = SfdcRestConnection.class.getDeclaredMethod("enrichFromMetadata", SobjectDetails.class);
		enrich.setAccessible(true);
		enrich.invoke(api.get(org.con), details);
		RecordTypeInfo internal = details.getRecordTypeByLabel("Internal");
		// get(0) expects Status__c to be the first picklist of the Internal record type; an empty
		// list would throw IndexOutOfBoundsException here.
		RecordTypePicklist status = internal.getPicklists().get(0);
		assertEquals("Status__c", status.getPicklist());
		assertEquals(List.of("Planned", "Done"), status.getPicklistValues().stream().map(PicklistValue::getValue).toList());
	}
}
