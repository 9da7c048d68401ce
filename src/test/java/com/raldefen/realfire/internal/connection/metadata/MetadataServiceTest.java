package com.raldefen.realfire.internal.connection.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Metadata;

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
		List<Metadata> read = org.con.getMetadataService().listComponents(MetadataType.ApexClass,
				List.of("AccountService", "NoSuchClass"), monitor);
		assertEquals(List.of("AccountService"), read.stream().map(Metadata::getFullName).toList());
	}

	@Test
	void deletesComponentsByADestructiveDeploy() {
		MetadataService svc = org.con.getMetadataService();
		assertTrue(svc.getResource(MetadataType.ApexClass, "projectcontroller") != null);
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
			assertThrows(BusinessException.class, () -> svc.delete(MetadataType.ApexClass, List.of("AccountService"), new DeployOptions(), monitor));
		} finally {
			org.con.getConfig().setReadonly(false);
		}
		assertEquals(1, svc.listComponents(MetadataType.ApexClass, List.of("AccountService"), monitor).size());
		BusinessException e = assertThrows(BusinessException.class, () -> svc.getDeployResult("0Af000000000000AAA"));
		assertTrue(e.getMessage().contains("0Af000000000000AAA"), e.getMessage());
	}

	/** Bulk Create Fields: the new fields of one object are deployed together in its object file. */
	@Test
	void deploysTheNewFieldsOfAnObjectTogether() {
		MetadataService svc = org.con.getMetadataService();
		List<CustomField> fields = List.of(field("Account.Score__c"), field("Account.Tier__c"));
		assertTrue(svc.deployMetadata(MetadataType.CustomField, fields, monitor).isSuccess());
		CustomObject account = (CustomObject) svc.listComponents(MetadataType.CustomObject, List.of("Account"), monitor).get(0);
		assertEquals(List.of("Score__c", "Tier__c"), Arrays.stream(account.getFields()).map(CustomField::getFullName).toList());
		assertEquals("Account.Score__c", fields.get(0).getFullName());
	}

	private static CustomField field(String fullName) {
		CustomField f = new CustomField();
		f.setFullName(fullName);
		f.setLabel(fullName.substring(8, fullName.length() - 3));
		f.setType(FieldType.Text);
		f.setLength(20);
		return f;
	}
}
