package com.raldefen.realfire.internal.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.license.features.LicenseException;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.model.FieldsFilterType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Jobs the query editor and the object editor's data preview run on the stand-in org. */
class QueryEditorJobsTest {

	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();

	@Test
	void buildsAndRunsTheFieldsQueryOfAnObject() {
		String soql = ExecutionUtils.buildFieldsQuery(org.con, "Project__c", 2, FieldsFilterType.all_except_system);
		// Id and Name first, then the others by name; system fields left out
		assertEquals("select Id, Name, Account__c, Budget__c, Is_Billable__c, Manager__c, OwnerId, Start_Date__c, Status__c, Tags__c"
				+ " from Project__c limit 2", soql);
		assertEquals(2, org.con.queryAllRows(soql, new NullProgressMonitor()).getRecords().size());
	}

	/** Search Data's returning clause takes an object's Name only where it has one: a Permission Set Group's MasterLabel. */
	@Test
	void searchesAnObjectWithoutANameByItsMasterLabel() {
		org.con.getObjectDetailsCached("PermissionSetGroup", new NullProgressMonitor());
		List<String> fields = PreviewFields.fieldsForPreview(org.con, "PermissionSetGroup", RecordPreviewFieldsType.name_fields);
		assertEquals(List.of("MasterLabel", "Id"), fields);
		assertEquals(1, org.con.runSosl("find {\"Sales Bundle\"} in all fields returning PermissionSetGroup ("
				+ String.join(",", fields) + ")", new NullProgressMonitor()).getResults().size());
	}

	/** A DML script is checked first, then refused without an Enterprise licence; nothing changes. */
	@Test
	void refusesDmlScriptsWithoutALicence() {
		assertThrows(BusinessException.class, () -> ExecutionUtils.runDmlScript(org.con, "delete Project__c", ScriptType.delete));
		LicenseException e = assertThrows(LicenseException.class,
				() -> ExecutionUtils.runDmlScript(org.con, "delete from Project__c where Status__c = 'Done'", ScriptType.delete));
		assertEquals("A valid Realfire license is required. Please activate or renew your license.", e.getMessage());
		assertEquals(3, org.con.queryAllRows("select Id from Project__c", new NullProgressMonitor()).getRecords().size());
	}

	/** A script file whose folder name holds a space resolves to that file, not to a %20 path. */
	@Test
	void opensAScriptFileInAFolderWithASpace(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(Files.createDirectory(dir.resolve("my scripts")).resolve("q.soql"), "select Id from Account");
		QueryEditorInput input = new QueryEditorInput(org.con, Utils.toFileStore(file.toUri()));
		assertTrue(Utils.toFileFromStoreInput(input).exists());
	}
}
