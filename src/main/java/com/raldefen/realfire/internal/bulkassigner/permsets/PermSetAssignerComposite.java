/*
 * When the edition check passes, the composite shows a toolbar and placeholder text until refresh
 * loads data; otherwise it shows only a message panel. refresh fetches assignments for the users
 * given through setUsers. A handler then runs on the UI thread, replaces the container's children
 * with a grid built from a new AssignmentModel, and reapplies the current search filters. Toolbar
 * actions edit, reset, filter or save cells in that model, and each one returns early when no grid
 * is present. Saving runs as a progress task, then returns to the UI thread to remove the
 * indicator, refresh the grid and report any errors on individual cells.
 */
package com.raldefen.realfire.internal.bulkassigner.permsets;

import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionMetadata;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.PermAssignmentInfo;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Grid of users against permission sets (or permission set licenses) for
 * assigning and unassigning them in bulk.
 */
public class PermSetAssignerComposite extends SubscribedComposite {
	private SalesforceConnection connection;
	private ConnectionMetadata service;
	private Composite container;
	
	private RowHeaderProvider rowHeaders;
	private ColumnHeaderProvider columnHeaders;
	private AssignmentDataProvider bodyDataProvider;
	
	/**
	 * Null until a load succeeds, and set back to null when a load fails; the toolbar actions use
	 * it to tell whether data is loaded.
	 */
	private DatagridView gridLayer;
	
	private AssignmentModel assignmentModel;
	private ProgressIndicator savingIndicator;
	private ProsetType prosetType;
	private Toolbar toolbar;

	/**
	 * The users whose assignments are fetched; while this list is empty, refresh only shows a
	 * message.
	 */
	private List<UserRecord> users = new ArrayList<>();

	public PermSetAssignerComposite(Composite parent, SalesforceConnection connection, ProsetType prosetType) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.prosetType = prosetType;
		this.service = connection.getConnectionMetadata();
		
		// Below the enterprise edition only a message panel is added, and the toolbar, container
		// and grid fields stay null.
		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, (prosetType.isPermset() ? "Permission Set" : "Permission Set License") + " assigner is not available in this edition");
			return;
		}
		
		buildToolbar(this);
		container = new SubscribedPanel(this, SWT.NONE);
		CodeEditor editor = new CodeEditor(container, true, true, false);
		String textToShow = prosetType.isPermset() ? """
							Click Refresh icon to fetch Users and current Permission Set assignments.

							Note that for Orgs with many Users and Permission Sets, it may take a while to load all details. You can speed up the process by retrieving only the Permission Sets that you are interested in using Permission Set Groups"""
				: "Click Refresh icon to fetch Users and current Permission Set License assignments.";		
		editor.setText(textToShow);
	}
	
	private void buildToolbar(Composite container) {
		toolbar = new Toolbar(container);

		toolbar.addRefreshAction(() -> refresh((ProsetGroup)null));

		// The keys "users" and "prosets" are read back in populateTable, so text typed before a
		// load filters the newly loaded grid.
		toolbar.addSearchField("users", "Search Users", "Filter users", t -> filterUsers(t));
		toolbar.addSearchField("prosets", "Search Permsets", "Filter Perm Sets", t -> filterPermsets(t));
		
		toolbar.addSeparator();
		toolbar.addButton("access_none4.png", "Unassign selected cells", () -> unassignSelected());
		toolbar.addButton("icons2/idle.png", "Assign selected cells", () -> assignSelected());
		toolbar.addButton("icons2/undo.png;icons2/undo_dark.png", "Resets the changes to selected cells", () -> resetSelectedCells());

		toolbar.addSeparator();
		toolbar.addSaveItem(() -> saveChanges());
		toolbar.addSeparator();
		toolbar.build();
	}

	public void refresh(ProsetGroup group) {
		// The unsaved-changes prompt comes before every other check; declining it leaves the
		// current grid and its edits untouched.
		if (assignmentModel != null && assignmentModel.hasChanges()) {
			if (!Utils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) return;
		}
		
		if (users.isEmpty()) {
			toolbar.showMessage("Please select one or more Users using 'Select Users' button above and try again.");
			return;
		}
		
		toolbar.setStatus("Fetching current assignments...");
		// The progress indicator stays in the container until one of the handlers below disposes
		// the container's children.
		Utils.layoutAfter(container, p -> new ProgressIndicator(p, "Fetching current assignments...", null));
		
		// Both handlers do their work through runInUiThread and return early if the container has
		// been disposed by then.
		Consumer<PermAssignmentInfo> respConsumer = (resp) -> {
			Utils.runInUiThread(() -> {
				if (Utils.isDisposed2(container)) return;
				Utils.disposeChildren(container);

				populateTable(resp);
				
				container.layout();
			});
		};
		
		Consumer<Exception> errorConsumer = e -> Utils.runInUiThread(() -> {
			if (Utils.isDisposed2(container)) return;
			toolbar.setStatus("Error: " + e.getMessage());
			Utils.disposeChildren(container);
			// Clearing the grid reference makes the toolbar actions do nothing until the next
			// successful load.
			gridLayer = null;
			container.layout();
			Utils.handleError(e);
		});
		
		if (prosetType.isPermset()) service.fetchPermsetAssignments(group, users, respConsumer, errorConsumer);
		else service.fetchPermsetLicenseAssignments(group, users, respConsumer, errorConsumer);
	}

	private void populateTable(PermAssignmentInfo resp) {
		// A new model replaces the previous one, so earlier edits and save errors are dropped;
		// refresh has already asked before discarding pending changes.
		assignmentModel = new AssignmentModel(prosetType, users, resp.getPermSets(), resp.getAssignments());
		assignmentModel.filterUsers(toolbar.getTextByKey("users"));
		assignmentModel.filterProsets(toolbar.getTextByKey("prosets"));
		
		toolbar.setStatus("Fetched " + assignmentModel.getUsers().size() + " Users/" + assignmentModel.getProsets().size() + " " + (prosetType.isPermset() ? "Permsets" : "Permset Licenses") );
		
		rowHeaders = new RowHeaderProvider(assignmentModel);
		columnHeaders = new ColumnHeaderProvider(assignmentModel);
		bodyDataProvider = new AssignmentDataProvider(assignmentModel);
		DatagridConfig ngConfig = new DatagridConfig().setTitle("User")
			.setAlignmentProvider(rowHeaders)
			.setRowDataProvider(columnHeaders)
			.setTextProvider(bodyDataProvider)
			.setHeaderHeight(40)
			.setRowHeight(35);
		
		// The context menu gets a View Errors action only for a cell that has recorded errors.
		ngConfig.setMenuPopulator(r -> {
			if (assignmentModel.hasError(r.getColumn(), r.getRow())) {
				r.getMenu().addAction(Utils.createAction("View Errors", 
					() ->  Utils.showError("Save Errors", assignmentModel.getErrors(r.getColumn(), r.getRow()).toString())
					));
			}
		});
		
		gridLayer = new DatagridView(container, ngConfig);
		// Same grid instance that the toolbar actions use through the gridLayer field.
		bodyDataProvider.withGridLayer(gridLayer);
	}
	
	public void assignSelected() {
		setSelectedCells(AssignType.assigned);
	}
	
	public void unassignSelected() {
		setSelectedCells(AssignType.unassigned);
	}
	
	/**
	 * Applies the type to every pairing of a selected column with a selected row. For example,
	 * columns {2, 5} and rows {0, 3} set four cells: (2,0), (2,3), (5,0) and (5,3).
	 */
	private void setSelectedCells(AssignType assignType) {
		if (gridLayer == null) return;
		DatagridSelection ngSelection = gridLayer.getSelection();
		
		for (int i = 0; i < ngSelection.getSelectedColumns().size(); i++) {				
			for (int j = 0; j < ngSelection.getSelectedRows().size(); j++) {
				assignmentModel.setAssignType(ngSelection.getSelectedColumns().get(i), ngSelection.getSelectedRows().get(j), assignType);
			}
		}
		// The model changes do not repaint the grid on their own, so it is redrawn here.
		gridLayer.redrawGrid();
	}

	/**
	 * Uses the same cross product of selected columns and rows as setSelectedCells, but restores
	 * each cell through resetCell instead of setting a type.
	 */
	public void resetSelectedCells() {
		if (Utils.isDisposed2(gridLayer)) return;
		DatagridSelection ngSelection = gridLayer.getSelection();
		
		for (int i = 0; i < ngSelection.getSelectedColumns().size(); i++) {				
			for (int j = 0; j < ngSelection.getSelectedRows().size(); j++) {
				assignmentModel.resetCell(ngSelection.getSelectedColumns().get(i), ngSelection.getSelectedRows().get(j));
			}
		}
		gridLayer.redrawGrid();
	}

	public void saveChanges() {
		if (gridLayer == null) return;
		
		// Shows an error and returns when nothing has changed, so no empty save is sent.
		if (!assignmentModel.hasChanges()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if (!Utils.askQuestion("Save Changes", "Are you sure you want to save assignment changes to Salesforce?")) 
			return;
		
		// The indicator is added while the save runs and is disposed on both the success path and
		// the failure path.
		savingIndicator = new ProgressIndicator(container, "Saving Changes...", null);
		container.layout();
		
		connection.runWithProgress("Saving assignment changes...", monitor -> {
			
			// UNKNOWN gives an indeterminate progress display, because the number of steps is not
			// known in advance.
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// beforeSave and afterSave wrap the service call; if the call throws, afterSave is
				// skipped and the failure path only removes the indicator.
				assignmentModel.beforeSave();
				if (prosetType.isPermset()) service.savePermsetAssignments(assignmentModel, monitor);
				else service.savePermsetLicenseAssignments(assignmentModel, monitor);
				
				assignmentModel.afterSave();
				
				// The widget work is sent to the UI thread because it runs inside the
				// runWithProgress task.
				Utils.runInUiThread(() -> {
					Utils.disposeControl(savingIndicator);
					container.layout();
					gridLayer.refreshGrid();
					
					// Errors are recorded per cell; they show up through the error label and the
					// View Errors menu action.
					if (assignmentModel.hasErrors()) {
						Utils.showError("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				Utils.handleError(e);
				Utils.runInUiThread(() -> {
					Utils.disposeControl(savingIndicator);
					container.layout();
				});
			}
		});
	}

	/**
	 * Filters the current model in place and refreshes the grid; the same toolbar text is applied
	 * again on the next load.
	 */
	public void filterUsers(String searchTxt) {
		if (gridLayer == null) return;
		assignmentModel.filterUsers(searchTxt);
		gridLayer.refreshGrid();
	}

	public void filterPermsets(String searchTxt) {
		if (gridLayer == null) return;
		assignmentModel.filterProsets(searchTxt);
		gridLayer.refreshGrid();
	}

	/**
	 * The list reference is stored as given and is used only by the next refresh.
	 */
	public void setUsers(List<UserRecord> users) {
		this.users = users;
	}
}
