/*
 * SWT panel that shows list views in a sortable, editable table, where the Label and Name cells
 * can be edited and rows can be marked deleted, reverted or saved. Without the Enterprise license
 * it shows only a message, and the toolbar and table are never built, which is why most handlers
 * return early when table is null. The table is created on the first refresh, replacing the
 * placeholder message in content. Refresh and save run through the Refresher with a progress
 * monitor, call the connection's ListViewManager, and apply results on the UI thread.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class ListViewsWidget extends SubscribedPanel {

	private SalesforceConnection connection;
	
	/**
	 * Objects whose list views are loaded; an empty list loads list views of every object.
	 */
	private List<SobjectSummary> summaries = new ArrayList<>();
	private DataTableWidget<ListViewMgmtEntry> table;
	private Toolbar toolbar;
	private Composite content;
	private Refresher refresher = new Refresher();
	
	/**
	 * A non-null objectName preselects that one object. topLevel wraps the toolbar and content in
	 * a ConnectionPanel.
	 */
	public ListViewsWidget(Composite parent, SalesforceConnection connection, String objectName, boolean topLevel) {
		super(parent);
		this.connection = connection;
		
		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "List Views Management feature is available in Enterprise Edition");
			return;
		}
		// An object's own editor lists only that object's list views.
		if (objectName != null)
			summaries = Dtils.listOf(connection.getSobjectSummary(objectName));
	
		Composite toolbarParent = this;
		if (topLevel) {
			toolbarParent = new ConnectionPanel(this, connection);
		}
		
		buildToolbar(toolbarParent);
		
		content = new SubscribedComposite(toolbarParent);
		new MessagePanel(content, "Please refresh to fetch all list views. If you want to manage listviews of select set of objects, please select those objects and try again.");
	}

	/**
	 * The Label and Name value setters write straight onto the entry. Their label providers then
	 * tag the edited cell with the updated style through isLabelChanged or isNameChanged.
	 * Ctrl-style save key actions call the same saveChanges as the toolbar.
	 */
	private void buildTable(Composite parent) {
		DataTableBuilder<ListViewMgmtEntry> builder = new DataTableBuilder<>();
		builder.setName(this.getClass().getCanonicalName());
		builder.setCheckable(false);
		builder.setStatusConsumer(text -> toolbar.setStatus(text));
		builder.setRowLabelProvider(entry -> rowStyles(entry));
		builder.setTooltipProvider(entry -> errorText(entry));
		builder.setSortable(true);
		builder.setMultiSelect(true);
		builder.setEditable(true);
		builder.setMenuContributor(menu -> addMenuItems(menu));
		builder.getKeyActions().setSaveAction(() -> saveChanges());
		
		builder.addColumn("Sobject", ColumnType.text, 150, entry -> entry.getSobject());
		ColumnDefinition<ListViewMgmtEntry> column = builder.addColumn("Label", ColumnType.text, 150, entry -> entry.getLabel());
		column.setEditable(true);
 		column.setValueSetter((entry, value) -> entry.setLabel(TypeUtils.toString(value)));
 		column.setLabelProvider(entry -> entry.isLabelChanged() ? Dtils.listOf("REALFIRE_UPDATED") : null );
		column = builder.addColumn("Name", ColumnType.text, 150, entry -> entry.getName());
		column.setEditable(true);
		column.setValueSetter((entry, value) -> entry.setName(TypeUtils.toString(value)));
 		column.setLabelProvider(entry -> entry.isNameChanged() ? Dtils.listOf("REALFIRE_UPDATED") : null );
		builder.addColumn("Scope", ColumnType.text, 150, entry -> entry.getScope());
		builder.addColumn("Advanced Filter", ColumnType.text, 150, entry -> entry.getAdvancedFilter());
		builder.addColumn("Division", ColumnType.text, 150, entry -> entry.getDivision());
		builder.addColumn("Queue", ColumnType.text, 150, entry -> entry.getQueue());
		builder.addColumn("Language", ColumnType.text, 150, entry -> entry.getLanguage());
		builder.addColumn("Fields Count", ColumnType.int_, 150, entry -> entry.getFieldsCount());
		builder.addColumn("Filters Count", ColumnType.int_, 150, entry -> entry.getFiltersCount());
		builder.addColumn("Fields", ColumnType.text, 150, entry -> entry.getFieldsString());
		builder.addColumn("Filters", ColumnType.text, 150, entry -> entry.getFiltersString());
		
		builder.addColumn("Created By", ColumnType.text, 150, entry -> entry.getCreatedBy());
		builder.addColumn("Created Date", ColumnType.datetime, 200, entry -> entry.getCreatedDate());
		builder.addColumn("Modified By", ColumnType.text, 150, entry -> entry.getModifiedBy());
		builder.addColumn("Modified Date", ColumnType.datetime, 200, entry -> entry.getModifiedDate());
		
		table = new DataTableWidget<>(parent, builder);
	}
	
	private void addMenuItems(MenuBuilder menu) {
		if (table.hasSelection()) {
			// Opens the filter edit page of each item returned by getItems, one page per list view
			// id.
			menu.addItem("Open Salesorce UI", () -> openListViewsInSalesforce());
		}		
	}

	private void openListViewsInSalesforce() {
		table.getItems().forEach(entry -> 
			connection.openPage("ui/list/FilterEditPage?id=" + entry.getId()));
	}

	/**
	 * Returns null for a row without errors, so no tooltip is shown.
	 */
	private String errorText(ListViewMgmtEntry entry) {
		if (entry.getErrors().isEmpty()) return null;
		return "Errors: " + Dtils.toSpacedCsv(entry.getErrors());
	}

	/**
	 * An errored row gets only the error style, even when it is also marked deleted.
	 */
	private List<String> rowStyles(ListViewMgmtEntry entry) {
		List<String> res = new ArrayList<>();
		if (!entry.getErrors().isEmpty()) {
			res.add("REALFIRE_ERROR_ROW");
		} else if (entry.isDeleted()) {
			res.add("REALFIRE_DELETED");
		}
		return res;
	}
	
	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
 
		toolbar.addObjectPicker(() -> connection, new ObjectPickerOptions(),
				() -> summaries, selected -> setSummaries(selected));
		toolbar.addRefreshAction(() -> refresh());
		toolbar.addSeparator();
		
		toolbar.addFilterBox(this::applyFilter);
		toolbar.addSelectMatchingBox(this::selectMatching);
		toolbar.addSeparator();
		toolbar.addDeleteItem(this::markDeleted);
		toolbar.addRevertItem(() -> revertChanges());
		toolbar.addSaveItem(() -> saveChanges());
		toolbar.addSeparator();

		toolbar.finish();
	}

	/**
	 * An empty list from getItems is reported as nothing selected. Otherwise each returned entry
	 * is reverted and the selection is cleared.
	 */
	private void revertChanges() {
		if (table == null) return;
		
		List<ListViewMgmtEntry> selected = table.getItems();
		if (selected.isEmpty()) {
			Utils.logStatusError("Please select records to revert changes and try again");
			return;
		}
	
		for (ListViewMgmtEntry obj : selected) {
			obj.revertChanges();
		}
		
		table.clearSelection();
	}


	private void saveChanges() {
		if (table == null) return;
		
		// All items, including those hidden by the filter, are checked for changes.
		List<ListViewMgmtEntry> changed = getUpdatedEntries();

		if (changed.isEmpty()) {
			Utils.showError("No Changes!", "No changes have been made to Listviews!");
			return;
		}
		
		// first list holds the deleted entries, second the remaining updates
		List<List<ListViewMgmtEntry>> lists = Dtils.splitLists(changed,
				entry -> entry.isDeleted());
		
		List<ListViewMgmtEntry> deletes = lists.get(0);
		List<ListViewMgmtEntry> updates = lists.get(1);

		// With 2 updates and 1 delete, the prompt reads "You have made 3 changes" followed by the
		// counts "2 updates" and "1 deletes".
		if (!Utils.askQuestion("Save changes?", "You have made " + changed.size()
				+ " changes ("
				+ Dtils.toSpacedCsv(Dtils.listOf(
						updates.isEmpty() ? "" : updates.size() + " updates",
						deletes.isEmpty() ? "" : deletes.size() + " deletes"))
				+ ").\n\nAre you sure you want to go ahead and save the changes to " 
				+ connection.getName() + "?")) {
			
			return;
		}
		
		refresher.run(this, "Saving changes. It may take a while. Please wait...", monitor -> 
		{
			// Errors from an earlier save are cleared so each save's outcome stands on its own.
			changed.forEach(entry -> entry.clearErrors());
		
			connection.getListViewManager().saveChanges(updates, deletes, monitor);
			
			Utils.runInUiThread(() -> {
				// Works on a copy of all model rows. Updates without errors are marked saved.
				// Deletes that failed stay in the table, still flagged, with their errors.
				List<ListViewMgmtEntry> remaining = new ArrayList<>(table.getModel().getRecords());
				updates.stream().filter(entry -> !entry.isErrored())
					.forEach(entry -> entry.changesSaved());
				
				for (ListViewMgmtEntry delete : deletes) {
					if (!delete.isErrored()) {
						remaining.remove(delete);
					}
				}
				
				// The table is reset to all rows minus the deletes that succeeded.
				table.setItems(remaining);
			});
		});
	}

	/**
	 * Scans every model record, not only the filtered rows, for entries reporting isUpdated.
	 */
	private List<ListViewMgmtEntry> getUpdatedEntries() {
		if (table == null) return new ArrayList<>();
		
		List<ListViewMgmtEntry> changed = table.getModel().getRecords()
			.stream().filter(entry -> entry.isUpdated()).collect(Collectors.toList());
		
		return changed;
	}

	/**
	 * Only flags the entries. Nothing is removed from the server or the table until saveChanges
	 * deploys the deletions.
	 */
	private void markDeleted() {
		if (table == null) return;
		
		List<ListViewMgmtEntry> selected = table.getItems();
		if (selected.isEmpty()) {
			Utils.logStatusError("Please select records to delete and try again");
			return;
		}
		
		for (ListViewMgmtEntry obj : selected) {
			obj.setDeleted(true);
		}
		
		table.clearSelection();
	}

	/**
	 * Called by the object picker, so a new object selection reloads the table at once.
	 */
	private void setSummaries(List<SobjectSummary> summaries) {
		this.summaries = summaries;
		refresh();
	}

	private void applyFilter(String text) {
		if (table == null) return;
		
		table.applyFilter(text);
	}

	private void selectMatching(String text) {
		if (table == null) return;
		
		table.selectMatching(text);
	}

	/**
	 * Before the table exists, this clears the placeholder message from content. Unsaved edits are
	 * discarded only after the user confirms.
	 */
	public void refresh() {
		if (table == null) {
			Utils.disposeChildren(content);
		}
		
		if (!getUpdatedEntries().isEmpty()) {
			if (!Utils.askQuestion("Pending Changes", "There are some pending changes. If you refresh those changes will be disarded.\n\nAre you sure you want to continue?")) {
				return;
			}
		}
		
		refresher.run(content, "Refreshing List Views...", (monitor) -> {
		
			List<ListViewMgmtEntry> entries = connection
					.getListViewManager().getListViews(Dtils.mapValues(summaries, summary -> summary.getName()), monitor);
				
				Utils.runInUiThread(() -> {
					// The panel may have been closed while the background load ran. In that case
					// the results are dropped.
					if (Utils.isDisposed2(this)) {
						return;
					}
		
					setEntries(entries);
				});
		});
	}

	/**
	 * Builds the table lazily on the first load and reuses it afterwards.
	 */
	private void setEntries(List<ListViewMgmtEntry> entries) {
		if (table == null) {
			buildTable(content);
		}
		
		table.setItems(entries);
	}

	/**
	 * The monitor is not used; saveChanges runs its own confirmation and background job.
	 */
	public void save(IProgressMonitor monitor) {
		saveChanges();
	}
	
}
