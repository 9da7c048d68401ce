/*
 * Builds an SWT page that shows assignments for the selected Profiles/Permsets and lets the user
 * change, revert and save them. init builds the page once, and only with the enterprise license.
 * refresh fetches data in a background job, and showPermissions then builds a
 * ProsetPermissionsMatrix model, three grid providers over it and a DatagridView. Toolbar actions
 * and the cell menu edit that shared model through the grid selection and then redraw. saveChanges
 * sends the model's updated assignments to Salesforce.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.ProsetCopyMenu;
import com.raldefen.realfire.internal.compareprosets.ProsetSecurityDataService;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PermissionsAssignmentPage extends SubscribedComposite implements Initializable {

	/**
	 * Parent for the instructions, error messages or the grid; showPermissions disposes its
	 * children before building a new grid.
	 */
	private Composite contentPanel;
	private RowHeaderProvider rowHeaders;
	private ColumnHeaderProvider columnHeaders;
	private PermissionsDataProvider bodyDataProvider;
	/**
	 * Shared by the grid providers and every toolbar action; it stays null until the first fetch
	 * has been shown.
	 */
	private ProsetPermissionsMatrix accessModel;
	private DatagridView matrix;
	private Toolbar toolbar;
	
	/**
	 * Set from outside through setProsets; refresh reads it and warns when it is empty.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	private ProsetSecurityDataService permissionsService = new ProsetSecurityDataService();
	private Refresher progressRunner = new Refresher();
	private FilterMode filterMode = FilterMode.all;
	private String searchText;
	/**
	 * Kept here so the setting survives a refresh, because showPermissions passes it to each new
	 * data provider.
	 */
	private boolean highlightDifferences = true;
	private boolean initialized;

	public PermissionsAssignmentPage(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(Utils.createGridLayout(1, 3, 5));
	}

	@Override
	public void init() {
		if(! initialized) {
			buildContent();
			initialized = true;
		}
	}

	/**
	 * Without the enterprise feature only a message is shown and no toolbar is built, so toolbar,
	 * contentPanel and matrix stay null.
	 */
	private void buildContent() {
		if(! LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, "Permissions security is not available in this edition");
			return;
		}

		buildToolbar();
		contentPanel = new SubscribedPanel(this);
		buildInstructions();
		layout();
	}

	private void buildInstructions() {
		new CodeEditor(contentPanel, true, true, false)
		.setText("Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void buildToolbar() {
		toolbar = new Toolbar(this);
		toolbar.addRefreshAction(this::refresh);
		toolbar.addSeparator();
		// Each check item is marked from filterMode or highlightDifferences as read when this
		// populator runs; picking a filter stores it and refilters the grid.
		toolbar.addDropdownMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", menu -> {
			menu.addCheckAction("All", filterMode == FilterMode.all, checked -> setFilter(FilterMode.all));
			menu.addCheckAction("Modified", filterMode == FilterMode.modified, checked -> setFilter(FilterMode.modified));
			menu.addCheckAction("Differences", filterMode == FilterMode.difference, checked -> setFilter(FilterMode.difference));
			menu.addCheckAction("Same", filterMode == FilterMode.same, checked -> setFilter(FilterMode.same));
			menu.addCheckAction("Errors", filterMode == FilterMode.error, checked -> setFilter(FilterMode.error));
			menu.addCheckAction("Assigned", filterMode == FilterMode.assigned, checked -> setFilter(FilterMode.assigned));
			menu.addCheckAction("Unassigned", filterMode == FilterMode.unassigned, checked -> setFilter(FilterMode.unassigned));
			menu.addSeparator();
			menu.addCheckAction("Higilight Differences", highlightDifferences, checked -> this.setHighlightDifferences(checked));
		});

		// The first field filters permission rows through setSearchText. The second, keyed
		// "prosets", filters columns and is read again by showPermissions so that a new grid keeps
		// its text.
		toolbar.addSearchField("fields", "Search Permissions", "Searches for permissions and shows the matching items", text -> setSearchText(text));		
		toolbar.addSearchField("prosets", "Search Profiles/Permsets", "", this::filterProsets);		
		toolbar.addSeparator();
		toolbar.addImageOnlyItem("access_none4.png", null, this::unassignSelected);
		toolbar.addImageOnlyItem("icons2/idle.png", null, this::assignSelected);
		toolbar.addRevertItemWithText("", "Revert changes from selected cells", this::revertChanges);
		toolbar.addSeparator();
		toolbar.addSaveItem(this::saveChanges);
		toolbar.addSeparator();
		toolbar.finish();
	}

	/**
	 * The flag is stored even when there is no grid, so the next showPermissions applies it. With
	 * a grid only a redraw is needed, because the highlight labels are worked out per cell while
	 * drawing.
	 */
	private void setHighlightDifferences(boolean highlightDifferences) {
		this.highlightDifferences = highlightDifferences;
		if(matrix == null) return;
		bodyDataProvider.setHighlightRows(highlightDifferences);
		matrix.redrawGrid();
	}

	private void setFilter(FilterMode filter) {
		this.filterMode = filter;
		refreshGrid();
	}

	public void setSearchText(String text) {
		// Null becomes an empty string and the text is lowercased before it reaches the model.
		this.searchText = Dtils.emptyIfNull(text).toLowerCase();
		refreshGrid();
	}

	/**
	 * Before the first fetch only the fields change; afterwards the row filter and search are
	 * reapplied and the grid and status line are reloaded.
	 */
	private void refreshGrid() {
		if(matrix == null) return;
		accessModel.applyFieldFilter(filterMode, searchText);
		matrix.refreshGrid();
		updateStatus();
	}

	/**
	 * Unlike refreshGrid, this leaves the status line as it is.
	 */
	public void filterProsets(String filter) {
		if(matrix == null) return;

		accessModel.setProsetFilter(filter);
		matrix.refreshGrid();
	}

	/**
	 * Checks run in order: an empty selection only warns, and pending edits need confirmation.
	 * Only then does the fetch run in the background through progressRunner with its progress
	 * monitor.
	 */
	public void refresh() {
		if(selectedProsets.isEmpty()) {
			toolbar.showWarning("Please select one or more Profiles/Permsets and try again");
			return;
		}

		if(accessModel != null && accessModel.hasChanges() && ! Utils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) return;
		toolbar.setStatus("Fetching current assignments...");

		progressRunner.run(this, "Fetching Current assignments...", monitor -> {
			try {
				List<Proset> prosets = Dtils.listOf(selectedProsets);
				GlobalPermissionsAccessInfo access = permissionsService.fetchPermissionsSecurity(selectedProsets, monitor);
				access.setProsets(prosets);

				// SWT widgets may only be touched on the UI thread, so building the grid is handed
				// back to it.
				Utils.runInUiThread(() -> {
						showPermissions(access);
					});
			} catch (Exception e) {
				// When createErrorInfo returns null for the exception, the instructions are shown
				// instead of an error message.
				ErrorInfo errorInfo = Utils.createErrorInfo(null, e);
				
				Utils.runInUiThread(() -> {
					if(errorInfo != null) {
						new MessagePanel(this.contentPanel, errorInfo.getMessage());	
					} else {
						buildInstructions();
					}
				});
			}
		});

	}

	private void showPermissions(GlobalPermissionsAccessInfo access) {
		Utils.disposeChildren(contentPanel);
		
		// The new model gets the row filter, the search text and the proset search text before the
		// providers read it, so the grid opens already filtered.
		accessModel = new ProsetPermissionsMatrix(access);
		accessModel.applyFieldFilter(filterMode, searchText);
		accessModel.setProsetFilter(toolbar.getTextByKey("prosets"));
		updateStatus();
		
		rowHeaders = new RowHeaderProvider(accessModel);
		columnHeaders = new ColumnHeaderProvider(accessModel);
		bodyDataProvider = new PermissionsDataProvider(accessModel);
		bodyDataProvider.setHighlightRows(highlightDifferences);

		DatagridConfig config = new DatagridConfig()
				.setAlignmentProvider(rowHeaders)
				.setRowDataProvider(columnHeaders)
				.setTextProvider(bodyDataProvider)
				.setMenuPopulator(this::buildCellMenu)
				.setHeaderHeight(60)
				.setRowHeight(30)
				;

		// With a selection the full cell menu is shown; with none, the menu offers only View
		// Errors, and only when the clicked cell has errors.
		config.setMenuPopulator(menuRequest -> {
			if (matrix.getSelection().hasSelection()) {
				buildCellMenu(menuRequest);
			} else if (accessModel.hasErrorsAt(menuRequest.getColumn(), menuRequest.getRow())) {
				menuRequest.getMenu().addAction(Utils.createAction("View Errors", () -> Utils.showError("Save Errors",
						accessModel.getErrors(menuRequest.getColumn(), menuRequest.getRow()).toString())));
			}
		});
		

		matrix = new DatagridView(contentPanel, config);
		// The provider gets the grid only after the grid exists, because the grid is created from
		// the config that holds that provider.
		bodyDataProvider.setGrid(matrix);
	}

	private void updateStatus() {
		toolbar.setStatus(accessModel.getShowingSummary());
	}

	public void assignSelected() {
		applyAssignment(AssignType.assigned);
	}

	public void unassignSelected() {
		applyAssignment(AssignType.unassigned);
	}

	/**
	 * Sets the type on every pair of selected column and selected row. For example, 2 selected
	 * columns and 3 selected rows change 6 cells.
	 */
	private void applyAssignment(AssignType type) {
		if(matrix == null) return;
		
		DatagridSelection selection = matrix.getSelection();
		for (int c = 0; c < selection.getSelectedColumns().size(); c++) {
			for (int r = 0; r < selection.getSelectedRows().size(); r++) {
				accessModel.setAssignType(selection.getSelectedColumns().get(c), selection.getSelectedRows().get(r), type);
			}
		}
		matrix.redrawGrid();
	}

	/**
	 * Walks the same column-by-row pairs as applyAssignment, but hands each cell to
	 * revertAssignment.
	 */
	public void revertChanges() {
		if(Utils.isDisposed2(matrix)) return;
		
		DatagridSelection selection = matrix.getSelection();
		for (int c = 0; c < selection.getSelectedColumns().size(); c++) {
			for (int r = 0; r < selection.getSelectedRows().size(); r++) {
				accessModel.revertAssignment(selection.getSelectedColumns().get(c), selection.getSelectedRows().get(r));
			}
		}
		matrix.redrawGrid();
	}

	public void saveChanges() {
		if(matrix == null) return;
		
		// An empty list means there is nothing to save, so the user is told and no job starts.
		List<PermissionsAssignment> access = accessModel.getUpdatedAssignments();
		if(access.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if(! Utils.askQuestion("Save Changes", "Are you sure you want to save " + access.size() + " assignment changes to Salesforce?")) return;
		contentPanel.layout();

		progressRunner.run(this, "Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {

				// Errors from an earlier save are cleared first, so hasAnyErrors below reflects
				// only this attempt.
				accessModel.clearAllErrors();
				permissionsService.savePermissionsSecurity(access, monitor);
				// Reached only when savePermissionsSecurity returns without throwing; an exception
				// skips this and goes to handleError.
				accessModel.commitInitialValues();
				Utils.runInUiThread(() -> {
						matrix.refreshGrid();
						if(accessModel.hasAnyErrors()) {
							Utils.showError("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
						}
					});
			} catch (Exception e) {
				Utils.handleError(e);
			}
		});

	}

	/**
	 * Stores the list reference as given; the new selection takes effect on the next refresh.
	 */
	public void setProsets(List<Proset> prosets) {
		this.selectedProsets = prosets;
	}

	private void buildCellMenu(MenuRequest request) {
		DatagridSelection selection = matrix.getSelection();
		if (!selection.hasSelection()) {
			return;
		}

		MenuBuilder menu = request.getMenu();

		// Copy Access needs exactly one selected column, because both copy actions take selected
		// column 0 as the source, and at least one other visible column to copy to.
		if (selection.getSelectedColumns().size() == 1 && accessModel.getVisibleProsets().size() > 1) {
			menu.addConfiguredMenu("Copy Access", null, (copyMenu) -> {
				copyMenu.addItem("To other Profiles/Permsets", this::copyToOthers);
				copyMenu.addItem("To selected Profiles/Permsets", this::copyToSelected);
			});
		}

		menu.addConfiguredMenu("Open Salesforce UI", null, menu2 -> {
			menu2.addItem("Profile/Permset View Page", () -> {
				for (Integer col : selection.getSelectedColumns()) {
					Proset proset = accessModel.getProset(col);
					// Profiles and permsets open with different s parameters appended to the
					// record ID.
					if (proset.isProfile()) {
						proset.getConnection().openUrl(proset.getId() + "?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openUrl(proset.getId() + "?s=EntityPermissions");
					}
				}
			});
		});

		// Uses the cell the menu was opened on, which may differ from the selected cells.
		if (accessModel.hasErrorsAt(request.getColumn(), request.getRow())) {
			menu.addAction(Utils.createAction("View Errors", () -> Utils.showError("Save Errors",
					accessModel.getErrors(request.getColumn(), request.getRow()).toString())));
		}
	}
	
	private void copyToSelected() {
		DatagridSelection selection = matrix.getSelection();
		
		// The first selected column is the source, and chooseCopyTargets offers the visible
		// columns. An empty result, for example when nothing is chosen, changes nothing.
		Proset sourceProset = accessModel.getProset(selection.getSelectedColumns().get(0));		
		List<Proset> targets = ProsetCopyMenu.chooseCopyTargets(sourceProset, accessModel.getVisibleProsets());
		if(! targets.isEmpty()) {
			accessModel.copyAssignments(selection.getSelectedRows(), sourceProset, targets);
			matrix.redrawGrid();
		}
	}

	private void copyToOthers() {
		DatagridSelection selection = matrix.getSelection();
		// Copies the selected rows of the first selected column through copyAssignmentsToOthers,
		// without asking for targets.
		accessModel.copyAssignmentsToOthers(selection.getSelectedColumns().get(0), selection.getSelectedRows());
		matrix.redrawGrid();
	}
}
