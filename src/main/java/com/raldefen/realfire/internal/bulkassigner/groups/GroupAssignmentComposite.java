/*
 * Editable grid of group and queue memberships: rows are the users handed in by setSelectedUsers,
 * and columns are the groups of the GroupSet picked from the Refresh menu. A refresh loads current
 * assignments through GroupAssignmentService and builds a GroupAssignmentModel and its grid on the
 * UI thread. Assign, unassign and undo edit the model for the selected cells, and Save sends the
 * model's changes back through the service. The grid stays null until a refresh succeeds; assign,
 * unassign, save and both searches return early before then. Outside the enterprise edition only a
 * message is shown.
 */
package com.raldefen.realfire.internal.bulkassigner.groups;

import com.raldefen.realfire.internal.bulkassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.realfire.internal.bulkassigner.groups.model.GroupSet;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.GroupAssignmentService;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.usersmgmt.UserSearchCriteria;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GroupAssignmentComposite extends SubscribedComposite {
	private SalesforceConnection conn;
	private GroupAssignmentService service;
	private Composite container;
	private UserColumn userColumn;
	private GroupColumn groupColumn;
	private GroupDataProvider dataProvider;
	private DatagridView grid;
	private GroupAssignmentModel model;
	private ProgressIndicator savingIndicator;
	private Toolbar toolbar;
	/**
	 * One criteria object is reused: the user search field changes its text, and each new model
	 * receives it.
	 */
	private UserSearchCriteria userSearch = new UserSearchCriteria();
	/**
	 * Stays empty until setSelectedUsers is called; a refresh with an empty list only shows a
	 * warning.
	 */
	private List<UserRecord> selectedUsers = new ArrayList<>();

	public GroupAssignmentComposite(Composite parent, SalesforceConnection conn) {
		super(parent, SWT.NONE);
		this.conn = conn;
		service = conn.getGroupAssignmentService();

		// Without the enterprise license the constructor stops here, so neither the toolbar nor
		// the container is created.
		if(!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "Group assigner is not available in this edition");
			return;
		} 
		buildToolbar();
		container = new SubscribedPanel(this, SWT.NONE);
		showInstructions();
	}

	private void showInstructions() {
		CodeEditor lbl = new CodeEditor(container, true, true, false);
		lbl.setText("Click Refresh icon to fetch Users and current Group assignments. "
				+ "Once refreshed, you can make changes and click Save button to persist changes.");
	}

	/**
	 * Creates toolbar
	 */
	private void buildToolbar() {
		toolbar = new Toolbar(this);
		
		toolbar.addRefreshItem(m -> {
			// The Refresh menu gets one entry per standard group set, and each entry refreshes
			// with its own set.
			for(GroupSet groupSet: GroupSet.getStandardGroupSets()) {
				m.addItem(groupSet.getLabel(), () -> refreshAssignments(groupSet));
			}
		});
		
		toolbar.addSeparator();
		
		toolbar.addSearchField("users", "Search Users", "Searches for users and shows the matching users", search -> {
			userSearch.setSearchText(search);
			applyUserSearch(userSearch);
		});
		
		// populateGrid reads the 'groups' key back, so a group filter typed before a refresh
		// applies to the new grid.
		toolbar.addSearchField("groups", "Search Groups", "", search -> applyGroupSearch(search));

		toolbar.addSeparator();

		toolbar.addImageOnlyItem(
				"access_none4.png",
				"Unassigns the group memberships in selected cells", 
				this::unassignSelected);

		toolbar.addImageOnlyItem("icons2/idle.png",
				"Assigns the group memberships in selected cells", 
				this::assignSelected);

		toolbar.addImageOnlyItem("undo.png",
				"Undos the group memberships changes in selected cells",
				this::undoChanges);
		
		toolbar.addSeparator();
		
		toolbar.addSaveItem(this::saveChanges);
		toolbar.addSeparator();
		toolbar.addStatusLabel();
	}

	/**
	 * Refreshes current assignments to the grid
	 */
	public void refreshAssignments(GroupSet gset) {
		// The discard prompt appears only when a model exists and has unsaved changes; answering
		// no keeps the current grid.
		if(model != null && 
				model.hasChanges() &&
				!Utils.askQuestion("Changes Pending", "There are some changes which are not saved yet. "
				+ "Are you sure you want to discard those changes and Refresh?")) {
			return;
		}
		
		if(selectedUsers.isEmpty()) {
			toolbar.showWarning("Please select one or more users from 'Select Users' button above and try again.");
			return;
		}
		
		toolbar.setStatus("Fetching current assignments...");
		// The old grid is disposed and grid is set to null, so grid actions do nothing while the
		// fetch runs.
		Utils.disposeChildren(container);
		grid = null;

		Utils.runWithProgressOnComposite(container, "Fetching current Group assignments...", p -> {
			try {	
				GroupAssignmentInfo assignmentInfo = service.loadAssignmentInfo(gset, selectedUsers, p);
				// populateGrid is posted to the UI thread because it creates widgets, while the
				// load itself runs inside the progress callback.
				Utils.runInUiThread(() -> {
					populateGrid(assignmentInfo);
				});

			} catch(Exception e) {
				ErrorInfo err = Utils.createErrorInfo(null, e);
				Utils.runInUiThread(() -> {
					// When createErrorInfo returns no ErrorInfo, the instructions are shown again
					// instead of a message.
					if(err != null) new MessagePanel(container, err.getMessage());
					else showInstructions();
				});
			}
		});
	}

	private void populateGrid(GroupAssignmentInfo assignmentInfo) {
		// Searches already typed are reapplied to the new model before the grid reads it.
		model = new GroupAssignmentModel(selectedUsers, assignmentInfo.getGroups(), assignmentInfo.getAssignments());
		model.setUserSearch(userSearch);
		model.setGroupFilter(toolbar.getTextByKey("groups"));
		updateFetchSummary();
		
		userColumn = new UserColumn(model);
		groupColumn = new GroupColumn(model);
		dataProvider = new GroupDataProvider(model);
		
		DatagridConfig conf = new DatagridConfig()
			.setTitle("User")
			.setAlignmentProvider(userColumn)
			.setRowDataProvider(groupColumn)
			.setTextProvider(dataProvider)
			.setHeaderHeight(40)
			.setRowHeight(35);
		
		// Offers the save errors of a failed cell in its context menu
		conf.setMenuPopulator(request -> {
			if(model.hasErrors(request.getColumnIndex(), request.getRowIndex())) {
				request.getMenu().add(Utils.createAction("View Errors", 
						() -> Utils.showError("Save Errors", model.getErrors(request.getColumnIndex(), request.getRowIndex()).toString())));
			}
		});
		
		grid = new DatagridView(container, conf);
		// The provider is given the view only after the view exists, because the view is built
		// from the config that holds the provider.
		dataProvider.setGrid(grid);
	}
	
	private void updateFetchSummary() {
		toolbar.setStatus("Fetched "+model.getUsers().size()+" Users, "+model.getGroups().size()+" Groups/Queues");
	}

	/**
	 * Applies group assignments to the selected cells
	 */
	public void assignSelected() {
		applyAssignType(AssignType.assigned);
	}

	/**
	 * Applies group unassignments to the selected cells
	 */
	public void unassignSelected() {
		applyAssignType(AssignType.unassigned);
	}

	private void applyAssignType(AssignType assignType) {
		if(grid == null) return;
		DatagridSelection selection = grid.getSelection();
		// Every selected column is paired with every selected row: columns {2, 3} and rows {0, 1,
		// 4} update all six cells.
		for(int j=0; j < selection.getSelectedColumns().size(); j++) {
			for(int i=0; i < selection.getSelectedRows().size(); i++) {
				model.setAssignType(selection.getSelectedColumns().get(j), selection.getSelectedRows().get(i), assignType);
			}
		}

		// A single redraw after the loop shows all the new values at once.
		grid.redrawGrid();
	}

	/**
	 * Undos any changes made to selected cells back to original values
	 */
	public void undoChanges() {
		if(Utils.isDisposed2(grid)) return;
		DatagridSelection selection = grid.getSelection();
		for(int j=0; j < selection.getSelectedColumns().size(); j++) {
			for(int i=0; i < selection.getSelectedRows().size(); i++) {
				model.revert(selection.getSelectedColumns().get(j), selection.getSelectedRows().get(i));
			}
		}

		grid.redrawGrid();
	}

	/**
	 * Saves changes to Salesforce
	 */
	public void saveChanges() {
		if(grid == null) return;
		// The change list is taken before the confirmation, and its size is the count the question
		// reports.
		List changes = model.getChanges();
		if(changes.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if(!Utils.askQuestion("Save Changes", "Are you sure you want to save "+changes.size() +" assignment changes to Salesforce?")) return;
		savingIndicator = new ProgressIndicator(container, "Saving Changes...", null);
		// Layout is needed for the new indicator to appear in the container.
		container.layout();
		
		conn.runWithProgress("Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// prepareSave, saveAssignments and completeSave run in this order inside the
				// progress task; if saving throws, completeSave is skipped.
				model.prepareSave();
				service.saveAssignments(changes, monitor);
				model.completeSave();
				
				Utils.runInUiThread(() -> {
					Utils.disposeControl(savingIndicator);
					container.layout();
					// refreshGrid repaints the cells so that failed ones pick up the error style
					// GroupDataProvider assigns from model.hasErrors.
					grid.refreshGrid();
					
					if(model.hasSaveErrors()) 
						Utils.showError("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
				});
			} catch(Exception e) {
				// On failure only the indicator is removed and the grid is not refreshed.
				Utils.handleError(e);
				Utils.runInUiThread(() -> {
					Utils.disposeControl(savingIndicator);
					container.layout();
				});
			}	
		});
	}
	
	public void applyUserSearch(UserSearchCriteria userSearch) {
		// Before the first refresh this search only keeps its text, in userSearch or in the
		// toolbar field, and populateGrid applies it later.
		if(grid == null) return;
		model.setUserSearch(userSearch);
		grid.refreshGrid();
	}

	public void applyGroupSearch(String text) {
		if(grid == null) return;
		model.setGroupFilter(text);
		grid.refreshGrid();
	}

	public void setSelectedUsers(List<UserRecord> selectedUsers) {
		// Only stores the list; the grid picks it up on the next refresh.
		this.selectedUsers = selectedUsers;
	}
}
