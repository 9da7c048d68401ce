/*
 * Builds a six-column table and, in the constructor, starts a background query of the sobject's
 * history object for the ids that pass Utils.isValidId. The results are handed back to the UI
 * thread and shown only if the table still exists. The history object and its parent field are
 * worked out from the sobject name: custom objects use ParentId, standard ones the object name
 * plus Id.
 */
package com.raldefen.realfire.internal.connection.history;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * Lists the field history of the given records of an sobject, newest first. The history is read
 * from the object's history table in the background.
 */
public class RecordHistoryWidget extends SubscribedPanel {
	private SalesforceConnection connection;
	private String sobject;
	private DatatableViewer<SfdcRecord> table;

	public RecordHistoryWidget(Composite parent, SalesforceConnection connection, String sobject, List<String> ids) {
		super(parent);
		this.connection = connection;
		this.sobject = sobject;

		DataTableBuilder<SfdcRecord> builder = new DataTableBuilder<>();
		builder.addColumn("Record Id", ColumnType.text, 150, r -> r.getValue(getParentField()));
		builder.addColumn("Field", ColumnType.text, 150, r -> r.getValue("Field"));
		builder.addColumn("Old Value", ColumnType.text, 200, r -> r.getValue("OldValue"));
		builder.addColumn("New Value", ColumnType.text, 200, r -> r.getValue("NewValue"));
		builder.addColumn("Changed By", ColumnType.text, 150, r -> r.getParentValueString("CreatedBy.Name"));
		builder.addColumn("Changed Date", ColumnType.datetime, 180, r -> r.getDatetime("CreatedDate"));
		table = new DatatableViewer<>(this, builder);
		// Lays the parent out again so the new table gets its size.
		parent.layout(true, true);

		// Ids are checked, so only valid record ids reach the query text.
		List<String> validIds = ids.stream().filter(Utils::isValidId).collect(Collectors.toList());
		// With no valid id, no query runs and the table stays empty.
		if (!validIds.isEmpty()) {
			String soql = "select " + getParentField() + ", Field, OldValue, NewValue, CreatedBy.Name, CreatedDate from "
					+ getHistoryObject() + " where " + getParentField() + " in ('" + String.join("','", validIds)
					+ "') order by CreatedDate desc";
			connection.runWithProgress("Reading history of " + sobject, monitor -> {
				try {
					List<SfdcRecord> records = connection.queryAllRows(soql, monitor).getRecords();
					Utils.runInUiThread(() -> {
						// The widget can be disposed while the query runs; in that case the items
						// are not set.
						if (!table.isDisposed())
							table.setItems(records);
					});
				} catch (Exception e) {
					// Query errors go to Utils.handleError instead of the table.
					Utils.handleError(e);
				}
			});
		}
	}

	private boolean isCustom() {
		// Case is ignored, so Invoice__C counts as custom too.
		return sobject.toLowerCase().endsWith("__c");
	}

	/**
	 * Custom objects keep history in X__History, standard ones in XHistory; opportunity field
	 * changes are in OpportunityFieldHistory.
	 */
	private String getHistoryObject() {
		// Drops only the final c: Invoice__c gives Invoice__History, while Account gives
		// AccountHistory.
		if (isCustom())
			return sobject.substring(0, sobject.length() - 1) + "History";
		if (sobject.equalsIgnoreCase("Opportunity"))
			return "OpportunityFieldHistory";
		return sobject + "History";
	}

	private String getParentField() {
		// Opportunity uses OpportunityId against OpportunityFieldHistory.
		return isCustom() ? "ParentId" : sobject + "Id";
	}
}
