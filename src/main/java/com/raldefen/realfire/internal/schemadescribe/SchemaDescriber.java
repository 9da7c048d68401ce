/*
 * Describes the objects, fields and picklist values of a connected Salesforce org, filtered by a
 * saved profile, and exports the result to Excel or Google Sheets. Profiles are kept in one
 * content object that is loaded from a JSON file in the workspace when the shared instance is
 * created, and written back after each change. A run goes describeOrgSchema, then buildExportData,
 * then exportToExcel or exportToGsheet. describeOrgSchema fills the overview, object, field and
 * picklist lists of a DescribeResult. buildExportData turns those lists into named sheets, and
 * each export writes those sheets as rows keyed by column label.
 */
package com.raldefen.realfire.internal.schemadescribe;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.common.excel.ExcelFile;
import com.raldefen.common.gsheet.GsheetStreamWriter;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeFields;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeResult;
import com.raldefen.realfire.internal.schemadescribe.model.DescribeResultItem;
import com.raldefen.realfire.internal.schemadescribe.model.ExportData;
import com.raldefen.realfire.internal.schemadescribe.model.ExportSheet;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeContent;
import com.raldefen.realfire.internal.schemadescribe.model.SchemaDescribeProfile;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SchemaDescriber {

	/**
	 * Created eagerly when the class loads, so the profile file is read once at that point and
	 * every caller shares the same profile list.
	 */
	public static SchemaDescriber instance = new SchemaDescriber();
	
	private SchemaDescribeContent content = new SchemaDescribeContent();
	
	private SchemaDescriber() {
		 // readJsonOrNew gives an empty content when no profile file exists yet, so getProfiles
		 // has a list to return on first use.
		 content = WorkspaceManager.instance.readJsonOrNew(WorkspaceManager.instance.getSchemaDescribeProfilesPath(),
				 SchemaDescribeContent.class);
	}
	
	public List<SchemaDescribeProfile> getProfiles() { return content.profiles; }
	
	public void removeProfiles(List<SchemaDescribeProfile> profilesToRemove) {
		// Builds a new list instead of removing in place; a profile is dropped when contains
		// matches it, which goes by the profile type's equals.
		content.profiles = content.profiles.stream().filter(p -> !profilesToRemove.contains(p)).collect(Collectors.toList());
		saveContent();
	}
	
	public void addProfile(SchemaDescribeProfile profile) {
		// Adds to the live list and persists at once, so the file always mirrors the in-memory
		// profiles.
		content.profiles.add(profile);
		saveContent();
	}
	
	private void saveContent() {
		WorkspaceManager.instance.writeJson(WorkspaceManager.instance.getSchemaDescribeProfilesPath(), content);
	}
	
	/**
	 * The argument is not read: the whole content is rewritten, so this persists edits made in
	 * place on a profile object that is already in the list.
	 */
	public void saveProfile(SchemaDescribeProfile profile) { saveContent(); }
	
	public DescribeResult describeOrgSchema(SalesforceConnection conn, SchemaDescribeProfile profile, 
			Map<String, Boolean> refreshedSessions, boolean refreshRequired, IProgressMonitor monitor){
		var result = new DescribeResult();
		var overviewItem = new DescribeResultItem();
		// One overview row records which connection, user and org were described and when; it
		// becomes the Overview sheet.
		overviewItem.set("connName", conn.getName());
		overviewItem.set("userName", conn.getActiveSession().getUsername());
		overviewItem.set("orgName", conn.getOrgInfo().getName());
		overviewItem.set("generatedAt", ZonedDateTime.now());
		result.overview.add(overviewItem);
		result.profile = profile;
		
		var objectNamesWm = new WildcardMatcher(profile.includeObjectNames);
		var fieldNamesWm = new WildcardMatcher(profile.includeFieldNames);
		var fieldTypesWm = new WildcardMatcher(profile.includeFieldTypes);
		// Objects are described in parallel, and each describeObject call appends to the shared
		// result lists, so their order depends on timing until the sorts below.
		conn.getSobjectsList(false).getSobjects().parallelStream()
			.filter(s -> isObjectIncluded(profile, objectNamesWm, s))
			.forEach(s -> describeObject(conn, profile, s.getName(), fieldNamesWm, fieldTypesWm, result,
					refreshedSessions, refreshRequired, monitor));
		
		// Sorting after the parallel pass gives a stable output order; fields sort by the joined
		// key, e.g. "Account.Name" before "Contact.Email".
		result.objects.sort(TypeUtils.compare(o -> o.get("name")));
		result.fields.sort(TypeUtils.compare(o -> o.get("object") + "." + o.get("name")));
		result.picklistValues.sort(
				TypeUtils.compare(o -> o.get("object") + "." + o.get("field") + "." + o.get("value"))
		);
		return result;
	}
	
	private boolean isObjectIncluded(SchemaDescribeProfile profile, WildcardMatcher objNamesWm, SobjectSummary summary){
		boolean needed = false;
		
		// Custom settings and custom metadata count as data objects, so includeDataObjects alone
		// decides them; an object that fits no category falls to includeOtherObjects.
		if(summary.isDataObject() || summary.isCustomSettings() || summary.isCustomMetadata()) {
			needed = profile.includeDataObjects;
		} 
		else if(summary.isMetadataObject()) {
			needed = profile.includeMetadataObjects;
		}
		else {
			needed = profile.includeOtherObjects;
		}
		
		// The category flag is checked first, so the name pattern only narrows objects whose
		// category is already on.
		if(!needed) return false;
		
		return objNamesWm.isMatches(summary.getName());
	}

	private void describeObject(SalesforceConnection conn, SchemaDescribeProfile profile, String objName,
			WildcardMatcher fieldNamesWm, WildcardMatcher fieldTypesWm,
			DescribeResult result, Map<String, Boolean> refreshedSessions, 
			boolean refreshRequired, IProgressMonitor monitor)  {
		// Cancellation is checked before the describe call, so objects not yet started are skipped
		// once the user cancels.
		if(monitor.isCanceled()) return;
		
		// Keys are per connection and object, e.g. "obj-Prod.Account"; the caller's map remembers
		// which objects have been refreshed across runs.
		var sessionKey = "obj-" + conn.getName() + "." + objName;
		boolean refreshAll = false;
		// The first time a key is seen, or whenever refreshRequired is set, the describe is asked
		// to refresh; later runs with the same map reuse what the connection already holds.
		if(!refreshedSessions.containsKey(sessionKey) || refreshRequired) {
			refreshedSessions.put(sessionKey, true);
			refreshAll = true;
		}
		
		var obj = conn.describeObjectInternal(objName, refreshAll, true);
		// The object row is added before field filtering, so an object appears in Objects even
		// when none of its fields pass the filters.
		if(profile.outputObjects) addObjectItem(result, obj);
		// A field must pass the profile's category flags, the field-name pattern and the
		// derived-type pattern; all three must hold.
		obj.getFields().stream()
			.filter(f -> isFieldIncluded(profile, f) && 
					fieldNamesWm.isMatches(f.getName()) &&
					fieldTypesWm.isMatches(f.getTypeDerived()))
			.forEach(f -> 
				{
					// This return leaves only the current lambda call, so the remaining fields are
					// still visited but each stops here.
					if(monitor.isCanceled()) return;
				
					if(profile.outputFields) addFieldItem(f, result);
					// Picklist rows depend on the field's picklist-based type, not on
					// outputFields, so they can be produced while field rows are turned off.
					if(profile.outputPicklistValues && f.isTypePicklistBased()) addPicklistItems(f, result);
				});
				
	}

	private void addObjectItem(DescribeResult result, SobjectDetails obj) {
		var item = new DescribeResultItem();
		item.set("name", obj.getName());
		item.set("label", obj.getLabel());
		item.set("namespace", obj.getNamespace());
		item.set("category", obj.getObjectCategory());
		item.set("crud", obj.getCrud());
		item.set("description", obj.getDescription());
		item.set("recordCount", obj.getRecordCount());
		item.set("pluralLabel", obj.getLabelPlural());
		
		item.set("keyPrefix", obj.getKeyPrefix());
		item.set("masterLabel", obj.getMasterLabel());
		item.set("internalSharingModel", obj.getInternalSharingModel());
		item.set("externalSharingModel", obj.getExternalSharingModel());
		
		item.set("activateable", obj.isActivateable());
		item.set("autoActivityCaptureEnabled", obj.isAutoActivityCaptureEnabled());
		item.set("compactLayoutable", obj.isCompactLayoutable());
		item.set("customizable", obj.isCustomizable());
		item.set("deletable", obj.isDeletable());
		item.set("everCreatable", obj.isEverCreatable());
		item.set("everDeletable", obj.isEverDeletable());
		item.set("everUpdatable", obj.isEverUpdatable());
		item.set("feedEnabled", obj.isFeedEnabled());
		item.set("hasSubtypes", obj.isHasSubtypes());
		item.set("isSubtype", obj.isIsSubtype());
		item.set("layoutable", obj.isLayoutable());
		item.set("listviewable", obj.isListviewable());
		item.set("lookupLayoutable", obj.isLookupLayoutable());
		item.set("mergeable", obj.isMergeable());
		item.set("mruEnabled", obj.isMruEnabled());
		item.set("processEnabled", obj.isProcessEnabled());
		item.set("queryable", obj.isQueryable());
		item.set("replicateable", obj.isReplicateable());
		item.set("retrieveable", obj.isRetrieveable());
		item.set("searchable", obj.isSearchable());
		item.set("searchLayoutable", obj.isSearchLayoutable());
		item.set("triggerable", obj.isTriggerable());
		item.set("undeletable", obj.isUndeletable());
		item.set("updateable", obj.isUpdateable());
		item.set("workflowEnabled", obj.isWorkflowEnabled());
		
		// Counts of fields, parent fields, child relationships and record types are stored as
		// plain sizes rather than the lists themselves.
		item.set("totalFields", obj.getFields().size());
		item.set("parentFields", obj.getParentFields().size());
		item.set("childFields", obj.getChildRelationships().size());
		item.set("recordTypes", obj.getRecordTypeInfos().size());
		
		item.set("id", obj.getId());
		item.set("createdById", obj.getCreatedById());
		item.set("createdByName", obj.getCreatedByName());
		item.set("createdDate", obj.getCreatedDate());
		item.set("lastModifiedById", obj.getLastModifiedById());
		item.set("lastModifiedByName", obj.getLastModifiedByName());
		item.set("lastModifiedDate", obj.getLastModifiedDate());
		// Each has* flag asks the described object whether a field of that name is valid, showing
		// which standard audit and name fields the object carries.
		item.set("hasCreatedBy", hasField(obj, "CreatedById"));
		item.set("hasCreatedDate", hasField(obj, "CreatedDate"));
		item.set("hasId", hasField(obj, "Id"));
		item.set("hasIsDeleted", hasField(obj, "IsDeleted"));
		item.set("hasLastModifiedBy", hasField(obj, "LastModifiedById"));
		item.set("hasLastModifiedDate", hasField(obj, "LastModifiedDate"));
		item.set("hasName", hasField(obj, "Name"));
		item.set("hasSystemModstamp", hasField(obj, "SystemModStamp"));
		
		result.objects.add(item);
	}
	
	private boolean hasField(SobjectDetails obj, String fieldName) {
		return obj.isValidField(fieldName);
	}
	
	private void addPicklistItems(SobjectField f, DescribeResult result) {
		// Numbers the values 1 to n in their list order, e.g. three values get 1, 2, 3; the order
		// is written onto the value objects themselves before the rows are built.
		AtomicInteger atomicInteger = new AtomicInteger();
		f.getPicklistValues().forEach(pv -> pv.setOrder(atomicInteger.incrementAndGet()));
		
		// Emits one row per picklist value, tagged with object and field so rows can be grouped
		// per object and sorted later.
		for(var pv : f.getPicklistValues()) {
			var item = new DescribeResultItem();
			item.set("object", f.getSobject());
			item.set("field", f.getName());
			
			item.set("value", pv.getValue());
			item.set("label", pv.getLabel());
			item.set("active", pv.isActive());
			item.set("default", pv.isDefaultValue());
			item.set("order", pv.getOrder());
			// The controlled values of each picklist value are flattened into one CSV string so
			// they fit in a single cell.
			item.set("controllingValues", Dtils.toCsv(pv.getControlledValues()));
			result.picklistValues.add(item);
		}
	}
	
	/**
	 * The checks run in this order. A packaged, non-org-local field is taken when its flag is set,
	 * whatever the other flags say. Only a field that is neither custom nor a system field is
	 * taken by includeStandardFields, so turning custom or system fields off leaves them out.
	 */
	private boolean isFieldIncluded(SchemaDescribeProfile profile, SobjectField f) {
		// always check packaged app fields first
		if(!f.isOrgLocal() && profile.includePackagedAppsFields) return true;
		
		// A custom field passes here whether or not it is also counted as a system field.
		if(f.isCustom() && profile.includeCustomFields) return true;
		
		if(f.isSystemField() && profile.includeSystemFields) return true;
		
		// Standard means neither custom nor system; e.g. with only includeStandardFields on, a
		// system field fails both earlier checks and this one, so it is left out.
		return !f.isCustom() && !f.isSystemField() && profile.includeStandardFields;
	}
	
	private void addFieldItem(SobjectField f, DescribeResult result) {
		var item = new DescribeResultItem();
		item.set("object", f.getSobject());
		item.set("name", f.getName());
		item.set("label", f.getLabel());
		item.set("namespace", f.getNamespace());
		item.set("typeExtended", f.getTypeExtended());
		// The "type" column uses the derived type, the same value the field-type pattern was
		// matched against, so the filter and the output agree.
		item.set("type", f.getTypeDerived());
		item.set("length", f.getLength());
		item.set("precision", f.getPrecision());
		item.set("scale", f.getScale());
		item.set("required", f.isRequired());
		item.set("picklistValues", f.getPicklistValueCount());
		item.set("crud", f.getCrud());
		// The key is "Custom" with a capital C; the export columns look up items by key name, so
		// they must use this exact spelling.
		item.set("Custom", f.isCustom());
		
		item.set("description", f.getDescription());
		item.set("helptext", f.getInlineHelpText());
		item.set("formula", f.getCalculatedFormula());
		item.set("defaultedOnCreate", f.isDefaultedOnCreate());
		item.set("defaultValue", f.getDefaultValue());
		item.set("defaultValueFormula", f.getDefaultValueFormula());
		item.set("dependentPicklist", f.isDependentPicklist());
		item.set("compoundFieldName", f.getCompoundFieldName());
		item.set("controllingField", f.getControllerName());
		item.set("mask", f.getMask());
		item.set("maskType", f.getMaskType());
		item.set("relationshipName", f.getRelationshipName());
		item.set("relationshipOrder", f.getRelationshipOrder());
		item.set("referenceTargetField", f.getReferenceTargetField());
		item.set("summaryOperation", f.getSummaryOperation());
		item.set("summaryForeignKey", f.getSummaryForeignKey());
		item.set("summarizedField", f.getSummarizedField());
		
		item.set("autoNumber", f.isAutoNumber());
		item.set("createable", f.isCreateable());
		item.set("displayLocationInDecimal", f.isDisplayLocationInDecimal());
		item.set("encrypted", f.isEncrypted());
		item.set("externalId", f.isExternalId());
		item.set("fieldHistoryTracked", f.isFieldHistoryTracked());
		item.set("filterable", f.isFilterable());
		item.set("groupable", f.isGroupable());
		item.set("highScaleNumber", f.isHighScaleNumber());
		item.set("htmlFormatted", f.isHtmlFormatted());
		item.set("idLookup", f.isIdLookup());
		item.set("indexed", f.isIndexed());
		item.set("listFilterable", f.isListFilterable());
		item.set("listSortable", f.isListSortable());
		item.set("listVisible", f.isListVisible());
		item.set("nameField", f.isNameField());
		item.set("namePointing", f.isNamePointing());
		item.set("polymorphicForeignKey", f.isPolymorphicForeignKey());
		item.set("permissionable", f.isPermissionable());
		item.set("queryByDistance", f.isQueryByDistance());
		item.set("restrictedDelete", f.isRestrictedDelete());
		item.set("restrictedPicklist", f.isRestrictedPicklist());
		item.set("searchPrefilterable", f.isSearchPrefilterable());
		item.set("sortable", f.isSortable());
		item.set("unique", f.isUnique());
		item.set("updateable", f.isUpdateable());
		item.set("aggregatable", f.isAggregatable());
		item.set("calculated", f.isCalculated());
		item.set("cascadeDelete", f.isCascadeDelete());
		item.set("caseSensitive", f.isCaseSensitive());
		item.set("compactLayoutable", f.isCompactLayoutable());
		item.set("workflowFilterable", f.isWorkflowFilterable());
		item.set("writeRequiresMasterRead", f.isWriteRequiresMasterRead());

		item.set("id", f.getId());
		item.set("createdById", f.getCreatedById());
		item.set("createdByName", f.getCreatedByName());
		item.set("createdDate", f.getCreatedDate());
		item.set("lastModifiedById", f.getLastModifiedById());
		item.set("lastModifiedByName", f.getLastModifiedByName());
		item.set("lastModifiedDate", f.getLastModifiedDate());
		item.set("lookupFilterInfo", f.getLookupFilterInfo());
		
		result.fields.add(item);
	}

	public void exportToExcel(File file, ExportData exportData) {
		var excelFile = new ExcelFile(file);
		// close runs in finally so the workbook is released even when a sheet write or the save
		// throws; save happens only after every sheet is written.
		try {
			for(var exportSheet : exportData.sheets) {
				writeExcelSheet(excelFile, exportSheet);
			}
			excelFile.save();
		} finally {
			excelFile.close();
		}
	}
	
	private void writeExcelSheet(ExcelFile xlFile, ExportSheet exportSheet) {
		// getOrCreateSheet reuses a sheet of the same name, and the header row uses the column
		// labels that toRecords uses as record keys.
		var xlSheet = xlFile.getOrCreateSheet(exportSheet.name);
		xlSheet.addFields(exportSheet.fields.stream().map(f -> new Field(f.label)).collect(Collectors.toList()));
		List<Record> records = toRecords(exportSheet);
		
		for(var record : records) {
			xlSheet.write(record);
		}
		// Columns are auto-sized after all rows are written so widths fit the full content.
		xlSheet.autoSizeColumns();
	}
	
	public String exportToGsheet(DataAccount dataAccount, ExportData exportData) {
		var gcreds = GoogleAuthService.instance.credentialsFor(dataAccount);
		// One new spreadsheet receives every export sheet as a tab, each written by its own stream
		// writer.
		var spreadsheetId = GsheetUtils.createGsheet(gcreds, "Realfire Schema Describe");
		String gsUrl = null;
		
		for(var exportSheet : exportData.sheets) {
			var gsWriter = new GsheetStreamWriter(gcreds, spreadsheetId, exportSheet.name, 
					exportSheet.fields.stream().map(f -> new Field(f.label)).collect(Collectors.toList()), true);
			try {
				List<Record> records = toRecords(exportSheet);
				
				for(var record : records) {
					gsWriter.write(record);
				}
				
				// Only the first writer's URL is kept and returned; with no sheets at all the
				// method returns null.
				if(gsUrl == null) {
					gsUrl = gsWriter.getUrl();
				}
			} finally {
				// Each writer is closed in finally, so a failure on one sheet still closes that
				// writer before the exception leaves the loop.
				gsWriter.close();
			}
		}
		return gsUrl;
	}
	
	/**
	 * Each result item becomes a record whose keys are column labels; values are read by item key
	 * name and converted to the column's type, e.g. label "Field Name" holds the item's "name"
	 * value.
	 */
	private List<Record> toRecords(ExportSheet exportSheet) {
		return exportSheet.records.stream().map(dri -> {
			var record = new Record();
			exportSheet.fields.forEach(esf -> {
				record.set(esf.label, dri.get(esf.name, esf.type));
			});
			return record;
		}).collect(Collectors.toList());
	}

	public ExportData buildExportData(DescribeResult dResult) {
		var exportData = new ExportData();
		// The Overview sheet is always added, so every export has at least one sheet.
		exportData.sheets.add(new ExportSheet("Overview", DescribeFields.overviewFields, dResult.overview));
		
		if(dResult.profile.outputObjects) {
			exportData.sheets.add(new ExportSheet("Objects", DescribeFields.objectFields, dResult.objects));
		}
		
		if(dResult.profile.outputFields) {
			if(!dResult.profile.exportFieldsInSingleSheet) {
				// Field rows are grouped by their object name, giving one sheet per object such as
				// "Account Fields".
				var fieldItemsPerObject = dResult.fields.stream().collect(Collectors.groupingBy(r -> r.get("object").toString()));
				// Object names are deduplicated and sorted ignoring case, so sheet tabs come out
				// in alphabetical order regardless of map order.
				for(var objName : Dtils.dedupeAndSortIgnoreCase(Dtils.listOf(fieldItemsPerObject.keySet()))) {
					exportData.sheets.add(new ExportSheet(objName + " Fields", DescribeFields.fieldFields, fieldItemsPerObject.get(objName)));
				}
			} else {
				exportData.sheets.add(new ExportSheet("Fields", DescribeFields.fieldFields, dResult.fields));
			}
		}
		
		if(dResult.profile.outputPicklistValues) {
			if(!dResult.profile.exportPicklistValuesInSingleSheet) {
				// Picklist rows are split the same way, e.g. an "Account Picklist Values" sheet,
				// unless the profile asks for a single sheet.
				var pvItemsPerObject = dResult.picklistValues.stream().collect(Collectors.groupingBy(r -> r.get("object").toString()));
				for(var objName : Dtils.dedupeAndSortIgnoreCase(Dtils.listOf(pvItemsPerObject.keySet()))) {
					exportData.sheets.add(new ExportSheet(objName + " Picklist Values", DescribeFields.pvFields, pvItemsPerObject.get(objName)));
				}
			} else {
				exportData.sheets.add(new ExportSheet("Picklist Values", DescribeFields.pvFields, dResult.picklistValues));
			}
		}
		
		
		// Sheet order is Overview, Objects, then fields, then picklist values, following the order
		// the sheets were added.
		return exportData;
	}
}
