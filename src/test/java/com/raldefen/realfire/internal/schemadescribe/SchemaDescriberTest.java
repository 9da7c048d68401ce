/*
 * Adds a profile to the SchemaDescriber singleton, describes the org of the listed connection with
 * it, and checks the overview, object, field and picklist rows. It then exports the result to an
 * xlsx file and reads that file back with Apache POI to check the sheet names and row counts. A
 * second test shows the effect of turning custom fields off for a single object.
 */
package com.raldefen.realfire.internal.schemadescribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeResult;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeProfile;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Describes the stand-in org's schema by a profile and exports it to Excel. */
class SchemaDescriberTest {

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void describesTheProfilesObjectsAndExportsThemToExcel(@TempDir Path dir) throws Exception {
		SchemaDescribeProfile profile = new SchemaDescribeProfile();
		// A comma-separated list in which a trailing * matches a prefix; Acc* selects Account
		// here.
		profile.includeObjectNames = "Project__c,Acc*";
		// Only fields of these types are kept, which gives three fields on Account and two on
		// Project__c.
		profile.includeFieldTypes = "picklist,multipicklist";
		// False gives each object its own field sheet, hence the Account Fields and Project__c
		// Fields sheets below.
		profile.exportFieldsInSingleSheet = false;
		SchemaDescriber.instance.addProfile(profile);
		assertTrue(SchemaDescriber.instance.getProfiles().contains(profile));

		// NullProgressMonitor discards all progress reports.
		DescribeResult result = SchemaDescriber.instance.describeOrgSchema(org.con, profile, new HashMap<>(), false,
				new NullProgressMonitor());
		assertEquals("admin@standin.example", result.overview.get(0).get("userName"));
		assertEquals(List.of("Account", "Project__c"), result.objects.stream().map(o -> o.get("name")).toList());
		assertEquals(List.of("Account.Industry", "Account.Rating", "Account.Type", "Project__c.Status__c", "Project__c.Tags__c"),
				result.fields.stream().map(o -> o.get("object") + "." + o.get("name")).toList());
		// 21 picklist value rows in all, written as one term per described field.
		assertEquals(5 + 5 + 3 + 4 + 4, result.picklistValues.size());

		File xlsx = dir.resolve("schema.xlsx").toFile();
		SchemaDescriber.instance.exportToExcel(xlsx, SchemaDescriber.instance.buildExportData(result));
		try (XSSFWorkbook wb = new XSSFWorkbook(xlsx)) {
			assertEquals(List.of("Overview", "Objects", "Account Fields", "Project__c Fields", "Picklist Values"),
					List.of(0, 1, 2, 3, 4).stream().map(wb::getSheetName).toList());
			// POI's getLastRowNum is zero-based, so with the header at row 0 the value rows run
			// from 1 to 21, one for each picklistValues entry.
			assertEquals(21, wb.getSheet("Picklist Values").getLastRowNum()); // a header and 21 rows
		}
	}

	/** With custom fields off, and system fields off as by default, only the standard fields are described. */
	@Test
	void aProfileWithoutCustomFieldsDescribesOnlyStandardOnes() {
		SchemaDescribeProfile profile = new SchemaDescribeProfile();
		profile.includeObjectNames = "Project__c";
		profile.includeCustomFields = false;
		DescribeResult result = SchemaDescriber.instance.describeOrgSchema(org.con, profile, new HashMap<>(), false,
				new NullProgressMonitor());
		// No field type filter is set, so Project__c's three standard fields appear in this order
		// and its custom Status__c and Tags__c drop out.
		assertEquals(List.of("Id", "Name", "OwnerId"), result.fields.stream().map(o -> o.get("name")).toList());
	}
}
