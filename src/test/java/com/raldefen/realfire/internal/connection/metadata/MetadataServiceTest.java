/*
 * Drives the MetadataService of the listed connection against the OrgServer org: reading
 * components by name, deleting them by deploy, refusing deletes on a readonly connection and
 * deploying new custom fields. The tests share one org for the class, so a delete or deploy in one
 * test changes what the others see. For example, ProjectController is deleted and Account gains
 * Score__c and Tier__c. field() builds each text field from its full name.
 */
package com.raldefen.realfire.internal.connection.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.util.Arrays;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Metadata jobs beyond list, retrieve and deploy: reading components by name and deleting them. */
class MetadataServiceTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	final NullProgressMonitor monitor = new NullProgressMonitor();

	@Test
	void readsComponentsByNameLeavingOutUnknownOnes() {
		// Names with no component, here NoSuchClass, are left out of the result without an
		// exception.
		List<Metadata> read = org.con.getMetadataService().listComponents(MetadataType.ApexClass,
				List.of("AccountService", "NoSuchClass"), monitor);
		assertEquals(List.of("AccountService"), read.stream().map(Metadata::getFullName).toList());
	}

	@Test
	void deletesComponentsByADestructiveDeploy() {
		MetadataService svc = org.con.getMetadataService();
		// The lookup finds the class from a lower-case name.
		assertTrue(svc.getResource(MetadataType.ApexClass, "projectcontroller") != null);
		// After the delete, neither the listing nor the lookup by name shows the class.
		assertTrue(svc.delete(MetadataType.ApexClass, List.of("ProjectController"), new DeployOptions(), monitor).isSuccess());
		assertEquals(List.of("AccountService"), svc.listMetadata(MetadataType.ApexClass).stream().map(MetadataResource::getFullName).toList());
		assertNull(svc.getResource(MetadataType.ApexClass, "ProjectController"));
	}

	/** A readonly connection deletes nothing; an unknown deploy id is the org's error. */
	@Test
	void refusesDeletesWhenReadonlyAndReportsUnknownDeployIds() {
		MetadataService svc = org.con.getMetadataService();
		org.con.getConfig().setReadonly(true);
		try {
			// The flag is reset in finally so the shared connection stays writable for the other
			// tests; the listing afterwards shows AccountService was not deleted.
			assertThrows(BusinessException.class, () -> svc.delete(MetadataType.ApexClass, List.of("AccountService"), new DeployOptions(), monitor));
		} finally {
			org.con.getConfig().setReadonly(false);
		}
		assertEquals(1, svc.listComponents(MetadataType.ApexClass, List.of("AccountService"), monitor).size());
		// The id is only checked to appear in the error message.
		BusinessException e = assertThrows(BusinessException.class, () -> svc.getDeployResult("0Af000000000000AAA"));
		assertTrue(e.getMessage().contains("0Af000000000000AAA"), e.getMessage());
	}

	/** Bulk Create Fields: the new fields of one object are deployed together in its object file. */
	@Test
	void deploysTheNewFieldsOfAnObjectTogether() {
		MetadataService svc = org.con.getMetadataService();
		// Two fields of Account; after the deploy, the Account object must list exactly these two,
		// in this order.
		List<CustomField> fields = List.of(field("Account.Score__c"), field("Account.Tier__c"));
		assertTrue(svc.deployMetadata(MetadataType.CustomField, fields, monitor).isSuccess());
		CustomObject account = (CustomObject) svc.listComponents(MetadataType.CustomObject, List.of("Account"), monitor).get(0);
		assertEquals(List.of("Score__c", "Tier__c"), Arrays.stream(account.getFields()).map(CustomField::getFullName).toList());
		// The CustomField objects passed in keep their Account.-prefixed full names after the
		// deploy.
		assertEquals("Account.Score__c", fields.get(0).getFullName());
	}

	/**
	 * Bulk Create then Bulk Clone Fields: a field deployed to an object already holding fields joins its
	 * file, its describe and its CustomField components, and is retrieved by name in its object's file.
	 */
	@Test
	void mergesADeployedFieldIntoItsObjectAndRetrievesIt() {
		MetadataService svc = org.con.getMetadataService();
		// Project__c already holds fields such as Budget__c, so Phase__c must join them, not
		// replace them.
		assertTrue(svc.deployMetadata(MetadataType.CustomField, List.of(field("Project__c.Phase__c")), monitor).isSuccess());
		CustomObject project = (CustomObject) svc.listComponents(MetadataType.CustomObject, List.of("Project__c"), monitor).get(0);
		assertEquals("Project", project.getLabel());
		assertTrue(Arrays.stream(project.getFields()).map(CustomField::getFullName).toList().containsAll(List.of("Budget__c", "Phase__c")));
		// The FieldType.Text field is described with the type string once it is in the object's
		// describe.
		assertEquals("string", org.con.describeObjectInternal("Project__c", true, true).getField("Phase__c").getType());
		assertTrue(svc.listMetadata(MetadataType.CustomField).stream().anyMatch(r -> r.getFullName().equals("Project__c.Phase__c")));

		RetrieveResult retrieved = svc.retrieve(
				new MetadataPackage().add(MetadataType.CustomField, List.of("Project__c.Phase__c", "Project__c.Status__c")), monitor);
		assertTrue(retrieved.isSuccess(), retrieved.getMessage());
		CustomObject file = MetadataUtils.readFile(new File(retrieved.getRetrieveDir(), "objects/Project__c.object"), CustomObject.class);
		assertEquals(List.of("Phase__c", "Status__c"), Arrays.stream(file.getFields()).map(CustomField::getFullName).toList());
		retrieved.cleanup();
	}

	/**
	 * Builds a Text field of length 20 whose label is the name between the dot and the last three
	 * characters: Project__c.Phase__c has its dot at index 10, so substring(11, 16) gives Phase.
	 */
	private static CustomField field(String fullName) {
		CustomField f = new CustomField();
		f.setFullName(fullName);
		f.setLabel(fullName.substring(fullName.indexOf('.') + 1, fullName.length() - 3));
		f.setType(FieldType.Text);
		f.setLength(20);
		return f;
	}
}
