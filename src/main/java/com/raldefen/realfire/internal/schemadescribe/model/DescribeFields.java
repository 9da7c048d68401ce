/*
 * Holds the column catalogs for describe results as static lists. Small factory helpers pair a key
 * and a label with a ColumnType. There are four lists, for overview, objects, fields and picklist
 * values, and the panel builds table columns in exactly the order each list gives.
 */
package com.raldefen.realfire.internal.schemadescribe.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;

import java.util.List;

public class DescribeFields {
	/**
	 * Each factory fixes one ColumnType: integer uses int_, bool uses boolean_, string uses text
	 * and datetime uses datetime.
	 */
	public static DescribeField integer(String name, String label) {
		return new DescribeField(name, label, ColumnType.int_);
	}

	public static DescribeField bool(String name, String label) {
		return new DescribeField(name, label, ColumnType.boolean_);
	}

	public static DescribeField string(String name, String label) {
		return new DescribeField(name, label, ColumnType.text);
	}

	public static DescribeField datetime(String name, String label) {
		return new DescribeField(name, label, ColumnType.datetime);
	}

	/**
	 * Columns for the run summary: org name, user name and the time it was generated.
	 */
	public static List<DescribeField> overviewFields = Dtils.listOf(
		string("orgName", "Org Name"),
		string("userName", "User Name"),
		datetime("generatedAt", "Generated At")
	);

	/**
	 * Object row columns, in groups: descriptive text, capability flags, flags for the presence of
	 * standard system fields, field and record-type counts, then id and audit columns. recordCount
	 * is declared as text rather than integer.
	 */
	public static List<DescribeField> objectFields = Dtils.listOf(
		string("name", "Name"),
		string("label", "Label"),
		string("namespace", "Namespace"),
		string("category", "Category"),
		string("crud", "CRUD"),
		string("description", "Description"),
		string("recordCount", "Record Count"),
		string("pluralLabel", "Plural Label"),
		string("keyPrefix", "Key Prefix"),
		string("masterLabel", "Master Label"),
		string("internalSharingModel", "Internal Sharing Model"),
		string("externalSharingModel", "External Sharing Model"),
		bool("activateable", "Activateable"),
		bool("autoActivityCaptureEnabled", "Auto Activity Capture Enabled"),
		bool("compactLayoutable", "Compact Layoutable"),
		bool("customizable", "Customizable"),
		bool("deletable", "Deletable"),
		bool("everCreatable", "Ever Creatable"),
		bool("everDeletable", "Ever Deletable"),
		bool("everUpdatable", "Ever Updatable"),
		bool("feedEnabled", "Feed Enabled"),
		bool("hasSubtypes", "Has Subtypes"),
		bool("isSubtype", "Is Subtype"),
		bool("layoutable", "Layoutable"),
		bool("listviewable", "Listviewable"),
		bool("lookupLayoutable", "Lookup Layoutable"),
		bool("mergeable", "Mergeable"),
		bool("mruEnabled", "MRU Enabled"),
		bool("processEnabled", "Process Enabled"),
		bool("queryable", "Queryable"),
		bool("replicateable", "Replicateable"),
		bool("retrieveable", "Retrieveable"),
		bool("searchable", "Searchable"),
		bool("searchLayoutable", "Search Layoutable"),
		bool("triggerable", "Triggerable"),
		bool("undeletable", "Undeletable"),
		bool("updateable", "Updateable"),
		bool("workflowEnabled", "Workflow Enabled"),

		bool("hasId", "Has Id"),
		bool("hasName", "Has Name"),
		bool("hasIsDeleted", "Has IsDeleted"),
		bool("hasCreatedBy", "Has CreatedBy"),
		bool("hasCreatedDate", "Has CreatedDate"),
		bool("hasLastModifiedBy", "Has LastModifiedBy"),
		bool("hasLastModifiedDate", "Has LastModifiedDate"),
		bool("hasSystemModstamp", "Has SystemModstamp"),

		integer("totalFields", "Total Fields"),
		integer("standardFields", "Standard Fields"),
		integer("customFields", "Custom Fields"),
		integer("parentFields", "Parent Fields"),
		integer("childFields", "Child Fields"),
		integer("recordTypes", "Record Types"),

		string("id", "Id"),
		string("createdById", "Created By Id"),
		string("createdByName", "Created By Name"),
		datetime("createdDate", "Created Date"),
		string("lastModifiedById", "Last Modified By Id"),
		string("lastModifiedByName", "Last Modified By Name"),
		datetime("lastModifiedDate", "Last Modified Date")

	);

	/**
	 * Field row columns; the first column is the owning object, so rows from many objects can be
	 * told apart. picklistValues is an integer column, and the relationshipName key is shown with
	 * the label "Parent Field Name".
	 */
	public static List<DescribeField> fieldFields = Dtils.listOf(
		string("object", "Object"),
		string("name", "Name"),
		string("label", "Label"),
		string("namespace", "Namespace"),
		string("typeExtended", "Type (Extended)"),
		string("type", "Type"),
		integer("length", "Length"),
		integer("precision", "Precision"),
		integer("scale", "Scale"),
		bool("required", "Required"),
		integer("picklistValues", "Picklist Values"),
		string("crud", "CRUD"),
		bool("Custom", "Custom"),
		string("description", "Description"),
		string("helptext", "Helptext"),
		string("formula", "Formula"),
		bool("defaultedOnCreate", "Defaulted on Create"),
		string("defaultValue", "Default Value"),
		string("defaultValueFormula", "Default Value Formula"),
		bool("dependentPicklist", "Dependent Picklist"),
		string("compoundFieldName", "Compound Field Name"),
		string("controllingField", "Controlling Field"),
		string("mask", "Mask"),
		string("maskType", "Mask Type"),
		string("relationshipName", "Parent Field Name"),
		integer("relationshipOrder", "Relationship Order"),
		string("referenceTargetField", "Reference Target Field"),
		string("summaryOperation", "Summary Operation"),
		string("summaryForeignKey", "Summary Foreign Key"),
		string("summarizedField", "Summarized Field"),
		string("lookupFilterInfo", "Lookup Filter"),

		bool("autoNumber", "Auto Number"),
		bool("createable", "Createable"),
		bool("displayLocationInDecimal", "Display Location in Decimal"),
		bool("encrypted", "Encrypted"),
		bool("externalId", "External Id"),
		bool("fieldHistoryTracked", "Field History Tracked"),
		bool("filterable", "Filterable"),
		bool("groupable", "Groupable"),
		bool("highScaleNumber", "High Scale Number"),
		bool("htmlFormatted", "Html Formatted"),
		bool("idLookup", "Id Lookup"),
		bool("indexed", "Indexed"),
		bool("listFilterable", "List Filterable"),
		bool("listSortable", "List Sortable"),
		bool("listVisible", "List Visible"),
		bool("nameField", "Name Field"),
		bool("namePointing", "Name Pointing"),
		bool("polymorphicForeignKey", "Polymorphic Foreign Key"),
		bool("permissionable", "Permissionable"),
		bool("queryByDistance", "Query by Distance"),
		bool("restrictedDelete", "Restricted Delete"),
		bool("restrictedPicklist", "Restricted Picklist"),
		bool("searchPrefilterable", "Search Prefilterable"),
		bool("sortable", "Sortable"),
		bool("unique", "Unique"),
		bool("updateable", "Updateable"),
		bool("aggregatable", "Aggregatable"),
		bool("calculated", "Calculated"),
		bool("cascadeDelete", "Cascade Delete"),
		bool("caseSensitive", "Case Sensitive"),
		bool("compactLayoutable", "Compact Layoutable"),
		bool("workflowFilterable", "Workflow Filterable"),
		bool("writeRequiresMasterRead", "Write Requires Master Read"),

		string("id", "Id"),
		string("createdById", "Created By Id"),
		string("createdByName", "Created By Name"),
		datetime("createdDate", "Created Date"),
		string("lastModifiedById", "Last Modified By Id"),
		string("lastModifiedByName", "Last Modified By Name"),
		datetime("lastModifiedDate", "Last Modified Date")
	);

	/**
	 * Picklist value rows are identified by object and field, with the value's active and default
	 * flags, its integer order and its controlling values.
	 */
	public static List<DescribeField> pvFields = Dtils.listOf(
		string("object", "Object"),
		string("field", "Field"),
		string("value", "Value"),
		bool("active", "Active"),
		bool("default", "Default"),
		integer("order", "Order"),
		string("controllingValues", "Controlling Values")
	);

}
