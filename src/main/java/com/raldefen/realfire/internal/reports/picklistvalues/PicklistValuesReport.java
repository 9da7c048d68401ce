/*
 * Builds a read-only table of the picklist values of picklist-based fields for one or more
 * sobjects. The constructor creates the toolbar, then the table, then runs a first load. Each load
 * fills the shared entries list in a progress task: it fetches object details per sobject, keeps
 * only picklist-based fields (limited to the given field names when any are given), and adds one
 * entry per value. It then sorts the list and hands it to the table on the UI thread. The search
 * box only refilters that same list and does not reload.
 */
package com.raldefen.realfire.internal.reports.picklistvalues;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.reports.picklistvalues.model.PicklistValueReportEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * Lists the picklist values of the picklist fields of the selected sobjects.
 */
public class PicklistValuesReport extends ConnectionPanel {
	private SalesforceConnection connection;
	private Toolbar toolbar;
	private DataTableWidget<PicklistValueReportEntry> table;
	private List<SobjectSummary> sobjects;
	private List<PicklistValueReportEntry> entries = new ArrayList<>();
	private List<String> fieldNames;
	private boolean objectColumnHidden;

	public PicklistValuesReport(Composite parent, SalesforceConnection connection, String sobjectName, List<String> fieldNames, boolean objectColumnHidden) {
		super(parent, connection);
		this.connection = connection;
		// Names are lower-cased so the check during loading can compare them with lower-cased
		// field names regardless of case. An empty list means every picklist-based field is shown.
		this.fieldNames = Dtils.initList(fieldNames).stream().map(x -> x.toLowerCase()).collect(Collectors.toList());
		this.objectColumnHidden = objectColumnHidden;
		// A blank name starts with no sobjects, so the first load just clears the table and shows
		// no progress dialog.
		sobjects = Dtils.isBlank(sobjectName) ? new ArrayList<>() : Dtils.listOf(connection.getSobjectSummary(sobjectName));
		// The toolbar must exist before the first load, because refreshTable reads its search
		// text. The table's status consumer also writes to it.
		createToolbar(this);
		createTable(this);
		// Passing false lets loadObjectDetails reuse previously loaded details. Only the toolbar
		// refresh action passes true.
		loadPicklistValues(false);
		
	}

	private void createTable(Composite parent) {
		DataTableBuilder<PicklistValueReportEntry> builder = new DataTableBuilder<>();
		builder.setEditable(false);
		builder.setName(this.getClass().getCanonicalName());
		builder.setStatusConsumer(text -> {
			toolbar.setStatusText(text);
		});
		// The same flag also leaves out the object picker in createToolbar, so a report with a
		// hidden object column stays fixed to its initial sobject.
		if (!objectColumnHidden)
			builder.addColumn("Object", ColumnType.text, 200, x -> x.getObject().getUILabel());
		builder.addColumn("Field", ColumnType.text, 300, x -> x.getField().getUILabel());
		builder.addColumn("Label", ColumnType.text, 200, x -> x.getLabel());
		builder.addColumn("Value", ColumnType.text, 200, x -> x.getValue());
		builder.addColumn("Active", ColumnType.boolean_, 75, x -> x.isActive());
		builder.addColumn("Default", ColumnType.boolean_, 75, x -> x.isDefaultValue());
		// Order is the zero-based position of the value in its field's picklist list, as assigned
		// during loading.
		builder.addColumn("Order", ColumnType.number, 75, x -> x.getOrder());
		builder.addColumn("Multi Picklist", ColumnType.boolean_, 75, x -> x.isMultiPicklist());
		builder.addColumn("Restricted Picklist", ColumnType.boolean_, 75, x -> x.isRestrictedPicklist());
		table = new DataTableWidget<PicklistValueReportEntry>(parent, builder);
	}

	private void createToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		if (!objectColumnHidden)
			toolbar.addObjectPicker(() -> connection, new ObjectPickerOptions(), () -> sobjects, objects -> setSobjects(objects));
		toolbar.addRefreshAction(() -> loadPicklistValues(true));
		toolbar.addSeparator();
		toolbar.addSearchBox(text -> refreshTable());
		toolbar.addSeparator();
		toolbar.build();
	}

	private void refreshTable() {
		// The full entry list is set again each time and then filtered by the current search text,
		// so each search starts from all entries.
		table.setItems(entries);
		table.applyFilter(toolbar.getSearchText());
	}

	private void setSobjects(List<SobjectSummary> objects) {
		sobjects = objects;
		loadPicklistValues(false);
	}

	private void loadPicklistValues(boolean force) {
		// With nothing selected, the old entries are dropped directly, without starting a progress
		// task.
		if (sobjects.isEmpty()) {
			entries.clear();
			refreshTable();
			return;
		}
		UiUtils.runWithProgress(this, "Refreshing Picklist Values...", monitor -> {
			// Clearing inside the task makes each load replace the entries rather than append to
			// them.
			entries.clear();
			sobjects.forEach(sobjectSummary -> {
				 SobjectDetails sobjectDetails = connection.loadObjectDetails(sobjectSummary.getName(), force, monitor);
				 sobjectDetails.getFields().stream()
				 .filter(f -> f.isTypePicklistBased() 
						 && (fieldNames.isEmpty() || fieldNames.contains(f.getName().toLowerCase())))
				 .forEach(f -> {
					 // Counter is per field and starts at -1 so that the first incrementAndGet
					 // yields 0. Three values get orders 0, 1 and 2.
					 AtomicInteger index = new AtomicInteger(-1);
					 f.getPicklistValues()
					 	.forEach(p -> entries.add(createEntry(sobjectSummary, f, p, index.incrementAndGet())));
				 });
			});
			// Sorts by object label, field label and value label joined with "-". Order still
			// records each value's original position.
			Collections.sort(entries, TypeUtils.compare(x -> x.getObject().getUILabel() + "-" + x.getField().getUILabel() + "-" + x.getLabel()));
			// The task is not on the UI thread, so the table update is posted to it.
			UiUtils.runInUi(() -> refreshTable());
		});
	}

	/**
	 * Multi-picklist and restricted come from the field, so all entries of one field share those
	 * two flags.
	 */
	private PicklistValueReportEntry createEntry(SobjectSummary sobject, SobjectField f, PicklistValue v, int index) {
		PicklistValueReportEntry entry = new PicklistValueReportEntry();
		entry.setObject(sobject);
		entry.setField(f);
		entry.setLabel(v.getLabel());
		entry.setValue(v.getValue());
		entry.setActive(v.isActive());
		entry.setOrder(index);
		entry.setDefaultValue(v.isDefaultValue());
		entry.setMultiPicklist(f.isTypeMultiPicklist());
		entry.setRestrictedPicklist(f.isRestrictedPicklist());
		return entry;
	}
}
