/*
 * Rebuilds the local metadata database from files cached for each Salesforce connection. loadAll
 * sets up the schema, deletes the cached db directory, and initialises the database. It then
 * inserts connection configs, and for each connection its sobject describes, fields, child
 * relationships, picklist values and metadata lists. insertRecords turns each object into a Record
 * by reading the table's column properties through property descriptors. It adds fixed key/values
 * such as conn, object and field so rows can be traced to their source. The initialized flag, with
 * the service's own state, decides whether a non-forced initialize reloads.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.metadatadb.model.Record;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class MetadataDbInitializer {

	public static MetadataDbInitializer instance = new MetadataDbInitializer();
	private boolean initialized;


	private MetadataDbInitializer() {
	}

	/**
	 * A forced call always reloads; otherwise it reloads when either the database service or this
	 * initializer reports it is not initialized.
	 */
	public void initialize(boolean force, IProgressMonitor monitor) {
		if (force) {
			loadAll(monitor);
		} else if (!MetadataDbService.INSTANCE.initialized() || !initialized) {
			loadAll(monitor);
		}
	}

	/**
	 * Each load starts by deleting the db directory under the common cache, and every row is
	 * inserted again from the cached files.
	 */
	private void loadAll(IProgressMonitor monitor) {
		MetadataDbService.INSTANCE.initSchema();
		WorkspaceManager locator = WorkspaceManager.instance;
		Dtils.deleteDirQuietly(new File(locator.getCommonCacheDir() + "/db"));
		MetadataDbService.INSTANCE.initDb(monitor);
		
		// Connection configs carry no extra key/values, so only the mapped columns are filled.
		insertRecords(MetadataDbTables.connectionTable(), ConnectionService.INSTANCE.getConnections().stream().map(SalesforceConnection::getConfig).collect(Collectors.toList()) , null);
		
		for (SalesforceConnection conn : ConnectionService.INSTANCE.getConnections()) {
			monitor.setTaskName("Initializing DB for Connection: " + conn.getName() + "...");

			// Files that fail to parse, such as the .txt timestamps beside the describes, become
			// null and are dropped, so one unreadable file skips only that object.
			List<SobjectDetails> sobjects = Dtils.listFiles(new File(locator.getSobjectsDetailsDir(conn))).stream()
					.map(file -> Dtils.tryOf(() -> JsonMapper.INSTANCE.readFile(file, SobjectDetails.class).orElse(null)).orElse(null))
					.filter(Objects::nonNull).collect(Collectors.toList());
			
			// A connection without readable describes skips the object tables, but its metadata
			// lists are still loaded below.
			if(!sobjects.isEmpty()) {
				insertRecords(MetadataDbTables.sobjectTable(), sobjects, Dtils.mapOf("conn", conn.getName()));
				for (SobjectDetails obj : sobjects) {
					monitor.setTaskName("Initializing DB for Connection: " + conn.getName() + ", Object: " + obj.getName() + "...");
					insertRecords(MetadataDbTables.fieldTable(), obj.getFields(), Dtils.mapOf("conn", conn.getName(), "object", obj.getName()));
					insertRecords(MetadataDbTables.childRelationshipTable(), obj.getChildRelationships(), Dtils.mapOf("conn", conn.getName(), "object", obj.getName()));
					for (SobjectField field : obj.getFields()) {
						if (!field.getPicklistValues().isEmpty()) {
							// Picklist rows are tagged with connection, object and field, so each
							// value can be traced to the field it belongs to.
							insertRecords(MetadataDbTables.picklistValueTable(), field.getPicklistValues()
									, Dtils.mapOf("conn", conn.getName(), "object", obj.getName(), "field", field.getName()));
						}
					}
				}
			}
			
			loadMetadataForConnection(conn, monitor);
		}

		// Set only after every connection loads, so an exception partway leaves the flag false and
		// the next initialize reloads.
		initialized = true;
	}

	private void loadMetadataForConnection(SalesforceConnection conn, IProgressMonitor monitor) {
		// Each readable file becomes one MetadataList, and files that fail to parse are dropped,
		// as with the describes.
		List<MetadataList> metadataLists = Dtils.listFiles(new File(WorkspaceManager.instance.getMetadataDir(conn))).stream()
				.map(f -> {
					System.out.println("Reading file " + f);
					return Dtils.tryOf(() -> 
					JsonMapper.INSTANCE.readFile(f, MetadataList.class).orElse(null)).orElse(null);})
				.filter(Objects::nonNull).collect(Collectors.toList());
		
		for(MetadataList metadataList : metadataLists) {
			monitor.setTaskName("Initializing DB for Connection: " + conn.getName() + ", Metadata Type: " + metadataList.getType() + "...");
			insertRecords(MetadataDbTables.metadataComponentTable(), metadataList.getComponents(), Dtils.mapOf("conn", conn.getName()));
		}
	}

	
	/**
	 * Property descriptors come from the first object and are reused for all of them, so every
	 * object in the list must be of the same type. A null or empty list inserts nothing.
	 */
	private void insertRecords(TableDef table, List<?> objects, Map<String, Object> initialKv) {
		if(objects == null || objects.isEmpty()) return;
		List<Record> records = new ArrayList<>();
		Map<String, PropertyDescriptor> descriptor = UiHelper.getPropertyDescriptors(objects.get(0));
		for(Object obj : objects) {
			Record record = new Record();
			if(initialKv != null) {
				// Fixed key/values are set before the columns, so a column with the same name
				// overwrites them.
				for(String key : initialKv.keySet()) {
					record.set(key, initialKv.get(key));
				}
			}
			
			for(ColumnDef column : table.getColumns()) {
				// Columns without a name or without a source property are not filled from the
				// object.
				if(Dtils.isBlank(column.getName())) continue;
				if(Dtils.isBlank(column.getProperty())) continue;
				
				Object columnValue = readColumnValue(descriptor, obj, column);
				record.set(column.getName(), columnValue);
			}
			
			records.add(record);
		}
		
		MetadataDbService.INSTANCE.insertRecords(table.getName(), records);
	}



	/**
	 * Nulls pass through unconverted, and enums become their constant name before conversion. For
	 * example, an enum value in a string column is stored as its name.
	 */
	private Object readColumnValue(Map<String, PropertyDescriptor> descriptor, Object obj, ColumnDef column) {
		Object rawValue = UiHelper.getPropertyValue(obj, descriptor, column.getProperty());
		if (rawValue == null)
			return rawValue;
		if (rawValue instanceof Enum)
			rawValue = ((Enum) rawValue).name();
		if (column.getType() == FieldType.boolean_)
			return TypeUtils.toBoolean(rawValue);
		if (column.getType() == FieldType.string)
			return TypeUtils.toString(rawValue);
		if (column.getType() == FieldType.int_)
			return TypeUtils.toInteger(rawValue);
		if (column.getType() == FieldType.datetime)
			return TypeUtils.toSqlTimestamp(rawValue);
		
		// Any other column type aborts the whole insert and, from there, the load.
		throw new UnsupportedOperationException("Field of type " + column.getType() + " is not supported!");
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public MetadataDbInitializer setInitialized(boolean initialized) {
		this.initialized = initialized;
		return this;
	}

	/**
	 * Clears only this initializer's flag, so the next non-forced initialize reloads everything.
	 */
	public void invalidate() {
		setInitialized(false);
		
	}

}
