/*
 * Builds an Excel schema report for a set of Salesforce objects. generate first resolves the
 * output file, then fetches object describes in parallel. It writes the Overview, Objects, field
 * and optional picklist sheets into one ExcelFile, saves it, and closes it even if a writer
 * throws. Column lists come from SchemaMetadataService and are narrowed to the names held in
 * SchemaReportExcelOptions. Every row is a Record keyed by column label, and field rows pass
 * through isFieldIncluded, which applies the standard, custom, system and packaged-app switches.
 */
package com.raldefen.realfire.internal.schemareport;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.excel.ExcelFile;
import com.raldefen.common.excel.ExcelSheet;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SchemaMetadataService;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.schemareport.model.SchemaReportExcelOptions;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaReportGenerator {
	/**
	 * Shared instance; the private constructor means callers always go through this field.
	 */
	public static SchemaReportGenerator instance = new SchemaReportGenerator();
	
	private SchemaReportGenerator() {}
	
	public File generate(SalesforceConnection connection, List<String> objectNames, String outputPath, SchemaReportExcelOptions options, IProgressMonitor monitor) {
		// Cancellation is checked only here. A monitor cancelled before the start returns null and
		// leaves the output path untouched.
		if (monitor.isCanceled()) return null;
		
		// The file is resolved before any describe calls, so a directory that cannot be created
		// fails before the slow fetch starts.
		File outputFile = prepareOutputFile(outputPath, connection.getActiveSession().getEmail());
		
		List<SobjectDetails> objectDetails = fetchObjectDetails(connection, objectNames, options, monitor);
		
		ExcelFile excelFile = new ExcelFile(outputFile);
		try {
			writeOverviewSheet(excelFile, connection);
			writeObjectSheet(connection, excelFile, objectDetails, options);
			writeFieldSheets(connection, excelFile, objectDetails, options);
			writePicklistSheets(connection, excelFile, objectDetails, options);
			// save stays inside the try, so a failure while writing or saving still reaches close
			// in the finally block.
			excelFile.save();
		} finally {
			excelFile.close();
		}
		
		return outputFile;
	}
	
	private void writePicklistSheets(SalesforceConnection connection, ExcelFile excelFile, List<SobjectDetails> objectDetails, SchemaReportExcelOptions options) {
		// When picklist values are turned off, no picklist sheet is created at all.
		if (!options.isIncludePicklistValues()) return;
		List<Field> columns = Dtils.listOf(
				new Field("Field"), 
				new Field("Label"), 
				new Field("Value"),
				new Field("Active"),
				new Field("Default")
				);
		
		if (options.isSinglePicklistValuesSheet()) {
			// The Object column is added only for the combined sheet, because each per-object
			// sheet already names its object.
			columns.add(0, new Field("Object"));
			writePicklistSheet(excelFile, columns, objectDetails, "Picklist Values");
		}
		else
			objectDetails.forEach(d -> writePicklistSheet(excelFile, columns, Dtils.listOf(d), d.getName() + " Picklist Values"));
	}
	
	private void writePicklistSheet(ExcelFile excelFile, List<Field> columns, List<SobjectDetails> objectDetails, String sheetName) {
		ExcelSheet sheet = excelFile.getOrCreateSheet(sheetName);
		sheet.addFields(columns);
		List<Record> records = new ArrayList<>();
		// Records are gathered in the order of objectDetails, which fetchObjectDetails has sorted
		// by name.
		objectDetails.forEach(o -> records.addAll(collectPicklistRecords(o)));
		records.forEach(sheet::write);
		sheet.autoSizeColumns();
	}
	
	private List<Record> collectPicklistRecords(SobjectDetails objectDetails) {
		ArrayList<Record> list = new ArrayList<>();
		// Produces one record per value of every picklist-based field, so a field with three
		// values gives three rows.
		objectDetails.getFields().stream().filter(SobjectField::isTypePicklistBased)
				.forEach(field -> field.getPicklistValues().forEach(
						item -> list.add(new Record()
								.set("Object", objectDetails.getName())
								.set("Field", field.getName())
								.set("Label", item.getLabel())
								.set("Value", item.getValue())
								.set("Default", item.isDefaultValue())
								.set("Active", item.isActive())
						)));
		
		return list;
	}
	
	private void writeFieldSheets(SalesforceConnection connection, ExcelFile excelFile, List<SobjectDetails> objectDetails, SchemaReportExcelOptions options) {
		List<Field> columns = SchemaMetadataService.instance.getFieldColumns();
		List<Field> selectedColumns;
		
		// The filtered list keeps the metadata service's column order, not the order the names
		// were chosen in.
		if (!options.getFieldColumns().isEmpty()) { //only selected columns are included
			selectedColumns = columns.stream().filter(c -> options.getFieldColumns().contains(c.getName()))
					.collect(Collectors.toList());
		}
		else {
			selectedColumns = Dtils.listOf(columns);
		}
		
		
		if (options.isSingleFieldsSheet()) {
			ExcelSheet sheet = excelFile.getOrCreateSheet("Fields");
			// The prepended column's label "Object" matches the key that buildFieldRecords sets,
			// so that cell receives the object name.
			selectedColumns.add(0, new Field("object").setLabel("Object"));
			// Headers use column labels because every record is keyed by label.
			sheet.addFields(selectedColumns.stream().map(c -> new Field(c.getLabel())).collect(Collectors.toList()));
			List<Record> records = new ArrayList<>();
			objectDetails.forEach(o -> records.addAll(buildFieldRecords(connection.getOrgNamespace(), o, selectedColumns, options)));
			records.forEach(sheet::write);
			fitSheetColumns(sheet, selectedColumns); 
		}
		else {
			objectDetails.forEach(o -> { 
				// One sheet per object, named like "Account Fields".
				ExcelSheet sheet = excelFile.getOrCreateSheet(o.getName() +  " Fields");
				sheet.addFields(selectedColumns.stream().map(c -> new Field(c.getLabel())).collect(Collectors.toList()));
				buildFieldRecords(connection.getOrgNamespace(), o, selectedColumns, options).forEach(sheet::write);
				fitSheetColumns(sheet, selectedColumns);
			});
		}
	}
	
	/**
	 * Auto-sizing runs first so fixed widths can override it. A column whose width is null or not
	 * above zero keeps its auto size.
	 */
	private void fitSheetColumns(ExcelSheet sheet, List<Field> selectedColumns) {
		sheet.autoSizeColumns();
		//apply any fixed width provided
		selectedColumns.stream()
			.filter(c -> c.getWidth() != null && c.getWidth() > 0)
			.forEach(c -> sheet.setColumnWidth(c.getLabel(), c.getWidth()));
	}
	
	private List<Record> buildFieldRecords(String orgNamespace, SobjectDetails objectDetails, List<Field> columns, SchemaReportExcelOptions options) {
		List<Record> records = new ArrayList<>();
		// Fields are sorted by name before filtering, so each sheet lists its fields
		// alphabetically.
		objectDetails.getFields().stream()
				.sorted(TypeUtils.compare(c -> c.getName()))
				.filter(field -> isFieldIncluded(orgNamespace, field, options))
				.forEach(field -> {
				Record r = new Record();
				Map<Field, Object> fieldProps = SchemaMetadataService.instance.getFieldProps(field);
				// A column missing from the props map gets null. For example, the prepended Object
				// column is null here and is then filled by the next line.
				columns.forEach(col -> r.set(col.getLabel(), fieldProps.get(col)));
				r.set("Object", objectDetails.getName());
				records.add(r);
			});
		
		return records;
	}
	
	/**
	 * The order of checks sets which switch wins. A system field follows the system switch even if
	 * it is custom. A custom field from another namespace follows the packaged-apps switch, not
	 * the custom switch.
	 */
	private boolean isFieldIncluded(String orgNamespace, SobjectField field, SchemaReportExcelOptions options) {
		//if system field, include only if system fields are enabled.
		if (field.isSystemField()) return options.isIncludeSystemFields();
		
		//if packaged app field, include only if packaged apps are enabled.
		if (field.isCustom() && !MetadataUtils.isOrgLocal(orgNamespace, field.getNamespace()))
			return options.isIncludeNonLocalOrgFields();
		
		//if custom field include if custom field is enabled.
		if (field.isCustom()) return options.isIncludeCustomFields();
		
		// Anything that is not system or custom counts as a standard field.
		return options.isIncludeStandardFields();
	}

	private void writeObjectSheet(SalesforceConnection connection, ExcelFile excelFile, List<SobjectDetails> objectDetails, SchemaReportExcelOptions options) {
		ExcelSheet sheet = excelFile.getOrCreateSheet("Objects");
		List<Field> columns = SchemaMetadataService.instance.getObjectColumns();
		List<Field> selectedColumns;
		
		if (!options.getObjectColumns().isEmpty()) { //only selected columns are included
			selectedColumns = columns.stream().filter(c -> options.getObjectColumns().contains(c.getName()))
					.collect(Collectors.toList());
		}
		else {
			selectedColumns = columns;
		}
		 
		sheet.addFields(selectedColumns.stream().map(c -> new Field(c.getLabel())).collect(Collectors.toList()));
		
		// Object rows are sorted by name. Each row merges the connection's summary for the object
		// with its full describe.
		objectDetails.stream().sorted(TypeUtils.compare(o -> o.getName())).forEach(object -> {
			Record r = new Record();
			Map<Field, Object> fieldProps = SchemaMetadataService.instance.getObjectProps(connection.getSobjectSummary(object.getName()), object);
			selectedColumns.forEach(col -> r.set(col.getLabel(), fieldProps.get(col)));
			sheet.write(r);
		});
		
		sheet.autoSizeColumns();
	}
	
	private void writeOverviewSheet(ExcelFile excelFile, SalesforceConnection connection) {
		ExcelSheet sheet = excelFile.getOrCreateSheet("Overview");
		sheet.addFields(Dtils.listOf(
				new Field("Org"),
				new Field("Username"),
				new Field("Generated By"),
				new Field("Generated At")));
		sheet.write(new Record()
				.set("Org", connection.getOrgInfo().getName())
				.set("Username", connection.getActiveSession().getUsername())
				.set("Generated By", "Realfire App")
				.set("Generated At", UiHelper.formatDateTime(ZonedDateTime.now()))
				);
		
		sheet.autoSizeColumns();
	}
	
	private List<SobjectDetails> fetchObjectDetails(SalesforceConnection connection, List<String> objectNames, SchemaReportExcelOptions options, IProgressMonitor monitor) {
		// When refresh is requested, the object list is loaded with true first; the call with
		// false runs in every case.
		if (options.isRefreshDetails()) connection.getSobjectsList(true);
		connection.getSobjectsList(false);
		
		//filled from several worker threads
		List<SobjectDetails> details = Collections.synchronizedList(new ArrayList<>());
		ParallelExecutor executor = new ParallelExecutor("Fetch Object Details...", connection.getMaxThreads());
		
		objectNames.forEach(n -> {
			// Names that fail isValidObject are skipped without error and produce no row.
			if (connection.isValidObject(n))
				executor.submit(() -> {
					monitor.subTask("Fetching " + n + " Object details...");
					try {
						SobjectDetails object = connection.describeObjectInternal(n, options.isRefreshDetails(), true);
						if (object != null) details.add(object);
					} catch (Exception e) {
						// A describe error whose message contains "not found" (in any case) is
						// dropped, so that object is just left out. Any other error, or one with a
						// null message, is rethrown.
						if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("not found")) 
							throw e;
					}
				});
		});		
		executor.await();
		// Workers finish in no fixed order, so the list is sorted by name to keep the sheet order
		// stable.
		details.sort(TypeUtils.compare(SobjectDetails::getName));
		
		return details;
	}
		
	private File prepareOutputFile(String outputPath, String username) {
		// When an existing directory is chosen, the file is named after the second argument. For
		// example, "/tmp" and "x" give "/tmp/schema-report-x.xlsx".
		if (Dtils.isValidDir(outputPath)) //user selected directory instead of file? 
			return new File(outputPath, "schema-report-" + username + ".xlsx");
		
		// The extension check ignores case, so "Report.XLSX" is kept as is, while "report" becomes
		// "report.xlsx".
		if (!outputPath.toLowerCase().endsWith(".xlsx")) 
			outputPath += ".xlsx";
		
		File outputFile = new File(outputPath);
		if (outputFile.exists()) UiHelper.deleteFile(outputFile);
		// getParentFile is null for a bare relative name, which skips directory creation. If
		// mkdirs returns false, the method throws rather than failing later at save.
		if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs())
			throw new RuntimeException("Could not create directory to save file " + outputFile.getAbsolutePath());
				
		return outputFile;
	}
}
