/*
 * Opens the SQL editor on the metadata database file and then publishes an editor files update
 * event. Only Professional+ editions may use it: any other license makes the command throw
 * LicenseException before anything opens. The file comes from Utils.getMetadataDbFile, given a
 * block of sample queries that list the schema's tables and columns and select from the object,
 * field, picklist value, child field and metadata tables, across all connections or filtered to
 * one.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseException;import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * New Metadata DB SQL Editor handler
 * 
 *
 */
public class NewMetadataDbSqlEditorHandler extends RfeHandler {

	@Override
	public void execute(RfeExecutionEvent event) throws Exception {
		if(!LicenseFeatures.INSTANCE.isProfessionalPlus()) throw new LicenseException("Schema DB feature is available in Professional+ Editions");
		
		FileStoreEditorInput file = new FileStoreEditorInput(Utils.getMetadataDbFile(
				"-- Shows the list of Realfire tables\nselect table_name from information_schema.tables where table_schema = 'REALFIRE' order by table_name;\n\n"
				+"-- Shows the list of all columns for a table\nselect table_name, column_name from information_schema.columns where table_schema = 'REALFIRE' and table_name = 'OBJECT' order by table_name, column_name;\n\n"
				+"-- Selects objects across all connections\nselect * from object;\n\n"
				+"-- Selects objects for a connection\nselect * from object where conn = 'dev1';\n\n"
				+"-- Selects fields across all connections\nselect * from field;\n\n"
				+"-- Selects fields for a connection and an object\nselect * from field where conn = 'dev1' and object = 'Account';\n\n"
				+"-- Selects picklists\nselect * from picklistvalue;\n\n"
				+"-- Select child fields\nselect * from childfield;\n\n"
				+"-- Select metadata components\nselect * from metadata;\n"
				));
		Utils.getActivePage2().openEditor(file, "com.raldefen.realfire.ui.editor.sqleditor.SqlEditor");
		// Reached only if openEditor returned without throwing.
		EventService.INSTANCE.publish(EventType.EditorFiles_Updated);
	}

}
