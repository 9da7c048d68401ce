/*
 * Creates the metadata db tables from MetadataDbTables and batch-inserts rows. Calls must run in
 * order: initSchema loads the table definitions and closes the database, then initDb creates each
 * table. initialized turns true only after every CREATE TABLE succeeds. The mutating methods share
 * this object's lock.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.metadatadb.model.Record;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates the tables of the metadata db and inserts rows into them.
 */
public class MetadataDbService {

	public static final MetadataDbService INSTANCE = new MetadataDbService();

	/**
	 * Empty until initSchema, so initDb run first creates no tables.
	 */
	private List<TableDef> schema = new ArrayList<>();
	private boolean initialized;

	private MetadataDbService() {
	}

	public boolean initialized() {
		return initialized;
	}

	/**
	 * Takes the table definitions and closes the open database, so that its files can be replaced.
	 */
	public synchronized void initSchema() {
		schema = MetadataDbTables.all();
		// Stays false until initDb has created every table.
		initialized = false;
		MetadataDb.INSTANCE.close();
	}

	public synchronized void initDb(IProgressMonitor monitor) {
		try (Statement st = MetadataDb.INSTANCE.getConnection().createStatement()) {
			for (TableDef table : schema) {
				monitor.setTaskName("Creating table " + table.getName() + "...");
				// Plain CREATE TABLE, so a table that already exists throws here and initialized
				// stays false.
				st.execute(table.createSql());
			}
			initialized = true;
		} catch (SQLException e) {
			throw new SystemException("Error while creating the metadata db", e);
		}
	}

	/**
	 * All records share the columns of the first one.
	 */
	public synchronized void insertRecords(String tableName, List<Record> records) {
		// An empty list runs no statement.
		if (records.isEmpty())
			return;
		// Columns follow the first record's insertion order.
		List<String> columns = new ArrayList<>(records.get(0).getValues().keySet());
		// Columns [conn, name] give "INSERT INTO OBJECT (conn, name) VALUES (?, ?)".
		String sql = "INSERT INTO " + tableName + " (" + String.join(", ", columns) + ") VALUES ("
				+ columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")";
		try {
			Connection conn = MetadataDb.INSTANCE.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (Record record : records) {
					Map<String, Object> values = record.getValues();
					for (int i = 0; i < columns.size(); i++) {
						// A column missing from a later record is bound as null.
						ps.setObject(i + 1, values.get(columns.get(i)));
					}
					ps.addBatch();
				}
				// All rows go to the database in one batch.
				ps.executeBatch();
			}
		} catch (SQLException e) {
			throw new SystemException("Error while inserting into " + tableName, e);
		}
	}
}
