/*
 * Runs a SQL statement against the local metadata database and shows one of three things: a table
 * of the rows, the number of affected rows, or an error. execute sets the title and a waiting
 * message, then a background job prepares the database and calls runSql. Every panel change is
 * sent back to the UI thread. showRows and showMessage each replace all of the panel's children,
 * so the panel holds one result at a time.
 */
package com.raldefen.realfire.ui.view.sqlresult;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.metadatadb.MetadataDb;
import com.raldefen.realfire.internal.metadatadb.MetadataDbInitializer;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows the rows that a SQL script returns from the local metadata database. The database is
 * loaded first when it is stale. One view serves every script.
 */
public class SqlResultsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.sqlresult.SqlResultsView";

	private SubscribedPanel resultsPanel;

	@Override
	public void createPartControl(Composite parent) {
		resultsPanel = new SubscribedPanel(parent);
		// Placeholder that stays until the first execute replaces it.
		new MessagePanel(resultsPanel, "No results to show");
		parent.layout();
	}

	public void execute(String title, String sql) {
		setPartName(title);
		showMessage("Executing...");
		Utils.runJob("Executing SQL...", false, monitor -> {
			try {
				MetadataDbInitializer.instance.initialize(false, monitor);
				runSql(sql);
			} catch (Exception e) {
				ErrorLogger.INSTANCE.logError("Error while executing sql", e);
				// The exception is logged, and its message replaces the waiting text in a lambda
				// that runs later on the UI thread.
				Utils.runInUiThread(() -> showMessage("Error: " + e.getMessage()));
			}
		});
	}

	private void runSql(String sql) throws SQLException {
		try (Statement st = MetadataDb.INSTANCE.getConnection().createStatement()) {
			// Under JDBC, execute returns false when the first result is an update count rather
			// than rows, so only the count is shown.
			if (!st.execute(sql)) {
				int count = st.getUpdateCount();
				Utils.runInUiThread(() -> showMessage(count + " row(s) affected"));
				return;
			}
			// These blocks close the result set and the statement. The shared database connection
			// stays open.
			try (ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					// JDBC numbers columns from 1, so array slot i holds column i + 1. With three
					// columns, slots 0, 1 and 2 get columns 1, 2 and 3.
					Object[] row = new Object[md.getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
				DataTableBuilder<Object[]> builder = new DataTableBuilder<>();
				builder.setEditable(false);
				builder.setRecordsLabel("Rows");
				for (int i = 0; i < md.getColumnCount(); i++) {
					// Copies the loop counter so that each column's lambda captures a fixed slot
					// of the row array.
					int index = i;
					builder.addColumn(md.getColumnLabel(i + 1), isNumeric(md.getColumnType(i + 1)) ? ColumnType.number : ColumnType.text,
							150, row -> row[index]);
				}
				// All rows are read inside the job before the table is built on the UI thread.
				Utils.runInUiThread(() -> showRows(builder, rows));
			}
		}
	}

	/**
	 * Only these nine integer and decimal types get a number column. Booleans, dates and every
	 * other type become text columns.
	 */
	private static boolean isNumeric(int sqlType) {
		return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT
				|| sqlType == Types.DECIMAL || sqlType == Types.NUMERIC || sqlType == Types.REAL || sqlType == Types.FLOAT
				|| sqlType == Types.DOUBLE;
	}

	private void showRows(DataTableBuilder<Object[]> builder, List<Object[]> rows) {
		// The view may be closed while the job is still running, so a disposed panel is left
		// alone.
		if (resultsPanel.isDisposed())
			return;
		Utils.disposeChildren(resultsPanel);
		new DatatableViewer<>(resultsPanel, builder).setItems(rows);
		resultsPanel.layout();
	}

	/**
	 * Uses the same disposal guard and child replacement as showRows.
	 */
	private void showMessage(String message) {
		if (resultsPanel.isDisposed())
			return;
		Utils.disposeChildren(resultsPanel);
		new MessagePanel(resultsPanel, message);
		resultsPanel.layout();
	}

	/**
	 * Any script may reuse the view while its controls live.
	 */
	public boolean isReusable(String scriptName) {
		return resultsPanel != null && !resultsPanel.isDisposed();
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(getClass());
		Utils.focusControl(resultsPanel);
	}
}
