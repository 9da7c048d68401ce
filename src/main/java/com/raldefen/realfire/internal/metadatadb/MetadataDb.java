/*
 * Holds one lazily opened JDBC connection to an embedded H2 database under the common cache
 * directory. getConnection opens it when it is absent or closed, and close drops it. Both methods
 * share the object's lock.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local metadata database: an embedded H2 database in the db directory of the common cache,
 * opened on first use and closed at shut-down.
 */
public class MetadataDb {

	private static final Logger logger = LoggerFactory.getLogger(MetadataDb.class);

	public static final MetadataDb INSTANCE = new MetadataDb();

	private Connection connection;

	private MetadataDb() {
	}

	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			try {
				// Loading the driver by name turns a missing H2 jar into an SQLException.
				Class.forName("org.h2.Driver");
			} catch (ClassNotFoundException e) {
				throw new SQLException("H2 database driver not found", e);
			}
			String path = WorkspaceManager.instance.getCommonCacheDir() + "/db/metadata";
			// NON_KEYWORDS=VALUE lets "value" serve as a column name. INIT creates and selects the
			// REALFIRE schema on each open, and the escaped semicolon keeps both commands inside
			// INIT.
			connection = DriverManager.getConnection("jdbc:h2:" + path + ";NON_KEYWORDS=VALUE;INIT=CREATE SCHEMA IF NOT EXISTS REALFIRE\\;SET SCHEMA REALFIRE", "sa", "");
		}
		return connection;
	}

	public synchronized void close() {
		if (connection == null)
			return;
		try {
			connection.close();
		} catch (SQLException e) {
			logger.warn("Error while closing metadata db", e);
		}
		// Cleared even when close fails, so the next getConnection opens a new connection.
		connection = null;
	}
}
