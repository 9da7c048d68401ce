/*
 * Displays per-class and per-trigger Apex code coverage for a Salesforce connection in an SWT data
 * table. The constructor builds the toolbar, then the table, then calls refresh. Refresh, the
 * toolbar refresh action and a picker selection all reload the data: the table is cleared,
 * ApexCodeCoverageAggregate is queried in a progress task, each record becomes a CoverageRow, and
 * the name-sorted list is shown. The rows field is shared by the background query and showRows.
 */
package com.raldefen.realfire.internal.coverage;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class CoverageSummaryView extends SubscribedComposite{

	private Toolbar toolbar;
	
	private SalesforceConnection connection;
	private ConnectionComboPicker client;
	private DataTableWidget<CoverageRow> table;

	/**
	 * The list the table shows; refresh replaces it with a new list each time rather than changing
	 * it in place.
	 */
	private List<CoverageRow> rows;
	/**
	 * May be null, in which case no title is reported.
	 */
	private Consumer<String> titleCallback;
	
	public CoverageSummaryView(Composite parent, SalesforceConnection connection, Consumer<String> titleCallback) {
		
		super(parent, SWT.NONE);
		
		this.connection = connection;
		this.titleCallback = titleCallback;
		
		// The toolbar must exist first: refresh reads its connection picker, and the table's
		// status handler writes to it.
		createToolbar();
		createColumns();
		
		refresh();
		
	}


	private void createColumns() {
		
		DataTableBuilder<CoverageRow> builder = new DataTableBuilder<>();
		
	     builder.setCheckable(false);
	     builder.setName(this.getClass().getSimpleName());
	     
	     builder.setMenuContributor(this::addContextMenu);

	     builder.setStatusConsumer(text -> toolbar.setStatus(text));
	     builder.setRecordsLabel("Classes/Triggers");
	     builder.setTitle("Coverage Summary");

	     builder.addColumn("Name", ColumnType.text, 500, r -> r.name);
	     builder.addColumn("Type", ColumnType.text, 150, r -> r.type);
	     // The coverage percentage comes from toCoverageRow and is 0 for a class or trigger with
	     // no counted lines.
	     builder.addColumn("Coverage", ColumnType.percent, 150, r -> r.coverage);
	     // Covered over total lines, e.g. 30 covered and 10 uncovered shows "30/40".
	     builder.addColumn("Lines", ColumnType.text, 150, r -> r.linesCovered + "/" + (r.linesCovered + r.linesUncovered));
	     
	     table = new DataTableWidget<>(this, builder);
	     
	}

	private void createToolbar() {
		
		toolbar = new Toolbar(this);
		
		toolbar.addRefreshAction(() -> refresh());

		client = toolbar.addConnectionPicker(connection);
		client.setSelectionListener(c -> refresh());

		// The filter lambda reads the table field only when it runs, so the table can be created
		// after the toolbar.
		toolbar.addSearchFilter(filter -> {
			table.applyFilter(filter);
		});

		toolbar.addSeparator();
		toolbar.addSpacer();
		
	}
	
	private void addContextMenu(MenuBuilder contextMenuBuilder) {
	
		if(table.getItems().isEmpty()) {
			return;
		}


	}


	public void refresh() {
		
		// The picker's selection replaces the constructor's connection on every refresh.
		connection = client.getSelectedConnection();
		
		// With no connection selected, the error is shown and the table keeps whatever it showed
		// before.
		if(connection == null) {
			toolbar.setError("Please select a connection");
			return;
		}
		
		if(titleCallback != null) {
			// For a connection named Dev this gives "Code Coverage Summary  - Dev", with two
			// spaces before the dash.
			titleCallback.accept("Code Coverage Summary " + (connection == null ? "" : (" - " + connection.getName())));
		}
		
		toolbar.setStatus("Refreshing...");
		// Clears the table before querying so rows from the previous connection are not left on
		// screen.
		rows = new ArrayList<>();
		showRows();

		// The query runs in the progress task; table and toolbar updates are handed back through
		// runInUiThread.
		connection.runWithProgress("Getting coverage data...", m -> {
			try {
				
				rows = connection
						.queryAllRows("SELECT ApexClassOrTriggerId, ApexClassOrTrigger.Name, NumLinesCovered, NumLinesUncovered, CoverageLastModifiedDate  FROM ApexCodeCoverageAggregate", m)
						.getRecords().stream()
						.map(r -> toCoverageRow(r)).collect(Collectors.toList());
				
				
				// Rows are put in order by name using TypeUtils.compare.
				rows.sort(TypeUtils.compare(r -> r.name));
				
				Utils.runInUiThread(() -> showRows());
				
			} catch (Exception e) {
				 // On failure the table stays empty from the earlier clear, and the exception
				 // message goes to the toolbar.
				 Utils.runInUiThread(() -> toolbar.setError("Error: " + e.getMessage()));
			}
		});

	}


	private void showRows() {
		// The table receives the current rows list itself, so this must run after rows is
		// reassigned.
		table.setItems(rows);
	}


	private CoverageRow toCoverageRow(SfdcRecord r) {
		CoverageRow row = new CoverageRow();
		
		row.id = r.getString("ApexClassOrTriggerId");
		row.name = r.getString("ApexClassOrTrigger.Name");
		// Missing line counts read as zero, so a record without them shows "0/0" and 0 coverage.
		row.linesCovered = r.getIntegerOrZero("NumLinesCovered");
		row.linesUncovered = r.getIntegerOrZero("NumLinesUncovered");
		row.lastModified = r.getDatetime("CoverageLastModifiedDate");
		
		// ids starting with 01q belong to triggers
		row.type = row.id.startsWith("01q") ? "Apex Trigger" : "Apex Class";
		
		// Avoids division by zero; with no lines coverage stays 0. Example: 30 covered, 10
		// uncovered gives 100.0 * 30 / 40 = 75.0.
		if (row.linesCovered + row.linesUncovered > 0) {
			row.coverage = 100.0 * row.linesCovered / (row.linesCovered + row.linesUncovered);
		}
		
		
		return row;
	}

}
