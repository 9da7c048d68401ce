/*
 * Defines six metadata db tables: connections, objects, fields, child relationships, picklist
 * values and metadata components. col names a column after the bean property that fills it. key
 * makes a string column with no property, which the loader fills from the owning connection,
 * object or field. all builds fresh definitions on each call, in the order initDb creates them.
 */
package com.raldefen.realfire.internal.metadatadb;

import static com.raldefen.common.core.model.FieldType.boolean_;
import static com.raldefen.common.core.model.FieldType.datetime;
import static com.raldefen.common.core.model.FieldType.int_;
import static com.raldefen.common.core.model.FieldType.string;

import com.raldefen.common.core.model.FieldType;

import java.util.List;

/**
 * The tables of the metadata db: connections, their objects with fields, child relationships and
 * picklist values, and their metadata components.
 */
public class MetadataDbTables {

	private MetadataDbTables() {
	}

	/**
	 * The column and its property share one name.
	 */
	private static ColumnDef col(String name, FieldType type) {
		return new ColumnDef(name, name, type);
	}

	/**
	 * A null property marks the column for the loader; it is always a string, so its SQL type is
	 * VARCHAR.
	 */
	private static ColumnDef key(String name) {
		return new ColumnDef(name, null, string);
	}

	public static TableDef connectionTable() {
		// Only userFullName differs from its property: it is filled from userName.
		return new TableDef("CONN", col("id", string), col("name", string), col("username", string),
				col("orgId", string), col("orgName", string), col("orgTypeString", string), col("instanceUrl", string),
				col("version", string), col("namespace", string), new ColumnDef("userFullName", "userName", string), col("userEmail", string),
				col("readonly", boolean_), col("lastConnectTime", datetime));
	}

	public static TableDef sobjectTable() {
		return new TableDef("OBJECT", key("conn"), col("name", string), col("label", string),
				col("labelPlural", string), col("keyPrefix", string), col("custom", boolean_),
				col("customSetting", boolean_), col("queryable", boolean_), col("createable", boolean_),
				col("updateable", boolean_), col("deletable", boolean_), col("description", string));
	}

	public static TableDef fieldTable() {
		// Fields are tied to their connection and object through the two key columns.
		return new TableDef("FIELD", key("conn"), key("object"), col("name", string), col("label", string),
				col("type", string), col("length", int_), col("precision", int_), col("scale", int_),
				col("custom", boolean_), col("nillable", boolean_), col("externalId", boolean_),
				col("calculated", boolean_), col("calculatedFormula", string), col("relationshipName", string),
				col("inlineHelpText", string), col("description", string));
	}

	public static TableDef childRelationshipTable() {
		return new TableDef("CHILDFIELD", key("conn"), key("object"), col("childSObject", string),
				col("field", string), col("relationshipName", string), col("cascadeDelete", boolean_),
				col("restrictedDelete", boolean_));
	}

	public static TableDef picklistValueTable() {
		// Picklist values carry three keys: connection, object and field.
		return new TableDef("PICKLISTVALUE", key("conn"), key("object"), key("field"), col("label", string),
				col("value", string), col("active", boolean_), col("defaultValue", boolean_));
	}

	public static TableDef metadataComponentTable() {
		return new TableDef("METADATA", key("conn"), col("type", string), col("fullName", string),
				col("fileName", string), col("namespace", string), col("id", string),
				col("createdByName", string), col("createdDate", datetime), col("lastModifiedByName", string),
				col("lastModifiedDate", datetime));
	}

	public static List<TableDef> all() {
		// List.of returns an unmodifiable list.
		return List.of(connectionTable(), sobjectTable(), fieldTable(), childRelationshipTable(), picklistValueTable(),
				metadataComponentTable());
	}
}
