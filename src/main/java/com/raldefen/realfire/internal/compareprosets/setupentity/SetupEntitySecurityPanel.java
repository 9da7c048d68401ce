/*
 * Panel for viewing and editing which profiles/permsets are assigned each setup entity of one
 * type. init builds the toolbar and an empty container once, and only in the enterprise edition.
 * refresh fetches assignments for the selected prosets on a background queue, then showAssignments
 * rebuilds the matrix model, its providers and the grid on the UI thread. Toolbar and context-menu
 * actions change model cells for the current selection and redraw. saveChanges sends the model's
 * pending assignments and commits them. Filter, scope, search and highlight settings live in
 * fields, so each newly built model gets them again.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.Initializable;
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
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SetupEntitySecurityPanel extends SubscribedComposite implements Initializable {
	/**
	 * Holds the hint, a message panel or the grid. Its children are disposed and replaced on every
	 * fetch.
	 */
	private Composite container;
    /**
     * Null whenever no grid is shown. Most actions return early in that case.
     */
    private DatagridView table;

    /**
     * Replaced only when a fetch returns entities. Empty results and failures keep the previous
     * model, though the grid is gone.
     */
    private ProsetEntityMatrix model;
    private RowHeaderProvider rowHeaders;
    private ColumnHeaderProvider columnHeaders;
    private AssignmentDataProvider dataProvider;
    // currently selected profiles/permsets, typically set by owner
    private List<Proset> selectedProsets = new ArrayList<>();
    private ProsetSecurityDataService securityService = new ProsetSecurityDataService();
    
    private Toolbar toolbar;
    /**
     * Runs fetch and save jobs off the UI thread, handing each job a progress monitor.
     */
    private Refresher queue = new Refresher();
    // filter mode
    private FilterMode filterMode = FilterMode.all;
    // scope applied for filtering assignments
    private SourceFilter scope = SourceFilter.both;
    // search text for source entity
	private String searchText;
	// Highlight differences ? 
	private boolean highlightDifferences = true;

	private SetupEntityType setupEntityType;

	/**
	 * Guards init so the content is built once.
	 */
	private boolean initialized;

	/**
	 * Builds only the layout; toolbar and container wait for init.
	 */
	public SetupEntitySecurityPanel(Composite parent, SetupEntityType setupEntityType) {
		super(parent, SWT.NONE);
		this.setupEntityType = setupEntityType;
		this.setLayout(Utils.createGridLayout(1, 3, 5));
	}



	/**
	 * Shown at startup and after a failed fetch that yields no error info.
	 */
	private void showRefreshHint() {
		CodeEditor labev = new CodeEditor(container, true, true, false);
		labev.setText("Click Refresh to fetch current " + setupEntityType.getLabel()
			+ " assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}
	
	
	/**
	 * Builds toolbar and other components.
	 *
	 */
	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		toolbar.addRefreshAction(() -> refresh());

		toolbar.addSeparator();
		toolbar.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", menu -> {
			menu.addCheckItem("All", this.filterMode == FilterMode.all, 
					selected -> setFilterMode(FilterMode.all));
			menu.addCheckItem("Modified", this.filterMode == FilterMode.modified, 
					selected -> setFilterMode(FilterMode.modified));
			menu.addCheckItem("Differences", this.filterMode == FilterMode.difference, 
					selected -> setFilterMode(FilterMode.difference));
			menu.addCheckItem("Same", this.filterMode == FilterMode.same, 
					selected -> setFilterMode(FilterMode.same));
			menu.addCheckItem("Errors", this.filterMode == FilterMode.error, 
					selected -> setFilterMode(FilterMode.error));
			menu.addCheckItem("With No Access", this.filterMode == FilterMode.noaccess, 
					selected -> setFilterMode(FilterMode.noaccess));
			menu.addCheckItem("Assigned", this.filterMode == FilterMode.assigned, 
					selected -> setFilterMode(FilterMode.assigned));
			menu.addCheckItem("Unassigned", this.filterMode == FilterMode.unassigned, 
					selected -> setFilterMode(FilterMode.unassigned));
			menu.addCheckItem("Any Not Applicable", this.filterMode == FilterMode.not_applicable, 
					selected -> setFilterMode(FilterMode.not_applicable));
			menu.addSeparator();
			menu.addCheckItem("Both", this.scope.isBoth(), 
					selected -> setScope(SourceFilter.both));
			menu.addCheckItem("From Org Local", this.scope.isOrgLocal(), 
					selected -> setScope(SourceFilter.org_local));
			menu.addCheckItem("From Packaged Apps", this.scope.isPackaged(), 
					selected -> setScope(SourceFilter.packaged));
			menu.addSeparator();
			menu.addCheckItem("Higilight Differences", highlightDifferences, 
					selected -> setHighlightDifferences(selected));
		});

		toolbar.addSearchField("entities", "Search " + this.setupEntityType.getPluralLabel(), 
				"Searches for " + this.setupEntityType.getPluralLabel() + " and shows the matching items", 
		(text) -> setSearchText(text));
		
		toolbar.addSearchField("prosets", "Search Profiles/Permsets", "", text -> searchProsets(text));
		
		
		toolbar.addSeparator();
		toolbar.addButton("access_none4.png", null, () -> unassignSelected());
		toolbar.addButton("icons2/idle.png", null, () -> assignSelected());
		toolbar.addRevertItemWithText("", "Reverts changes from selected cells", () -> revertChanges());
		toolbar.addSeparator();
		toolbar.addSaveItem(() -> saveChanges());
		toolbar.addSeparator();
		toolbar.addSpacer();
	}
	
	
	/**
	 * The flag is stored even before any grid exists, so showAssignments can pass it to the next
	 * data provider.
	 */
	private void setHighlightDifferences(boolean highlight) {
		this.highlightDifferences  = highlight;
		if(table == null) return;
		this.dataProvider.setHighlightRows(highlight);
		table.redrawGrid();
	}



	/**
	 * Needs selected prosets and a built toolbar. Unsaved pending changes require confirmation
	 * before being discarded.
	 */
	public void refresh() {
		if(selectedProsets.isEmpty()) {
			toolbar.showWarning("Please select one or more Profiles/Permsets and try again");
			return;
		}

		if(model != null && !model.getPendingAssignments().isEmpty()) {
			if(!Utils.askQuestion("Changes Pending", 
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresher?".replace("Refresher?", "Refresh?"))) {
				return;
			}
		}
		
		toolbar.setStatus("Fetching current assignments...");
		// Widget updates go through runInUiThread because SWT widgets may only be touched on the
		// UI thread.
		queue.run(this, "Fetching current assignments...", (monitor) -> {
			try {
				GlobalSetupEntitySecurityInfo assignmentInfo = this.securityService.fetchSetupEntitySecurity(setupEntityType, selectedProsets, monitor);
				Utils.runInUiThread(() -> showAssignments(assignmentInfo));
			} catch(Exception e) {
				// On failure the grid is discarded and the message is shown. When no error info
				// can be built, the refresh hint is shown again.
				ErrorInfo ei = Utils.createErrorInfo(null, e);
				Utils.runInUiThread(() -> {
					Utils.disposeChildren(container);					
					table = null;
					toolbar.setStatus(ei == null ? "" : ei.getMessage());
					if(ei != null) {
						new MessagePanel(container, ei.getMessage());
					}  else 
						showRefreshHint();
				});
			}
		});
	}
	
	
	/**
	 * Clears the old grid first, so every early return leaves table null.
	 */
	private void showAssignments(GlobalSetupEntitySecurityInfo assignmentInfo) {
		Utils.disposeChildren(container);		
		table = null;
		if(assignmentInfo.getEntities().isEmpty()) {
			new MessagePanel(container, "There are no matching " + setupEntityType.getPluralLabel() + " found. Check if there are any this org and try again.");
			toolbar.setStatus("No " + setupEntityType.getPluralLabel() + " found");
			return;
		}
		
		// Filters are applied before the providers and grid are created, so the first render is
		// already filtered.
		this.model = new ProsetEntityMatrix(setupEntityType, assignmentInfo);
		model.setEntityFilter(filterMode, scope, searchText);
		model.setProsetFilter(toolbar.getTextByKey("prosets"));
		updateStatus();
		
		this.rowHeaders =  new RowHeaderProvider(model);
		this.columnHeaders = new ColumnHeaderProvider(model);
		this.dataProvider = new AssignmentDataProvider(model);
		dataProvider.setHighlightRows(this.highlightDifferences);
		
		DatagridConfig config = new DatagridConfig()
				.setTitle(setupEntityType.getLabel())
				.setAlignmentProvider(this.rowHeaders)
				.setRowDataProvider(this.columnHeaders)
				.setTextProvider(dataProvider)
				.setNullDisplay("")
				.setMenuPopulator(this::populateContextMenu)
				.setHeaderHeight(60)
				.setRowHeight(30);
		
		this.table = new DatagridView(container, config);
	}
	
	private void updateStatus() {
		toolbar.setStatus(model.getSummary());
	}
	

	public void assignSelected() {
		applyAssignment(AssignType.assigned);
	}


	public void unassignSelected() {
		applyAssignment(AssignType.unassigned);
	}
	

	/**
	 * Applies the type to every selected column and row pair. For example, 2 columns by 3 rows
	 * gives 6 setAssignType calls.
	 */
	private void applyAssignment(AssignType assignType) {
		if(table == null) return;
		DatagridSelection selection = table.getSelection();
		for(int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for(int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignType(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), assignType);
			}
		}
		
		table.redrawGrid();
	}


	/**
	 * Built from the current grid selection and the clicked cell.
	 */
	private void populateContextMenu(MenuRequest request) {
		DatagridSelection selection = table.getSelection();
		MenuBuilder menu = request.getMenu();
		
		// Copy Access is offered only with exactly one selected column and more than one proset,
		// which copyToSelected and copyToOthers rely on.
		if(selection.getSelectedColumns().size() == 1 && model.getProsets().size() > 1) {
			menu.addConfiguredMenu("Copy Access", null, sm -> {
				sm.addItem("To other Profiles/Permsets", () -> this.copyToOthers());
				sm.addItem("To selected Profiles/Permsets", () -> this.copyToSelected());
			});
		}
		
		// open in sfdc
		if(selection.hasSelection()) {
			request.getMenu().addConfiguredMenu("Open Salesforce UI", null, sm -> {
				sm.addItem("Profile/Permset View Page" ,
					() -> {
						for(Integer col: selection.getSelectedColumns()) {
							Proset proset = model.getProset(col);
							SalesforceConnection conn = proset.getConnection();
							// Opens one page per selected column. Each URL is the proset id
							// followed by "?s=" and the entity type's page name.
							conn.openUrl(proset.getId() + "?s=" + setupEntityType.getSfdcUIPageName());
						}
					});
			});
		}
		
		// Errors are checked for the clicked cell, not the selection.
		if(model.hasErrors(request.getColumnIndex(), request.getRowIndex()))
			request.getMenu().addAction(Utils.createAction("View Errors", () -> Utils.showError("Save Errors", model.getErrors(request.getColumnIndex(), request.getRowIndex()).toString())));
	}
	
	/**
	 * Reverts the changes made to cells from selection 
	 */
	public void revertChanges() {
		if(Utils.isNullOrDisposed(table)) return;
		DatagridSelection selection = table.getSelection();
		for(int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for(int j = 0; j < selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		
		table.redrawGrid();
	}
	
	
	/**
	 * The pending list is captured on the UI thread before the job starts. Inside the job, stale
	 * errors are cleared, the changes are saved and then committed, and new errors are reported
	 * only after the grid refresh.
	 */
	public void saveChanges() {
		if(table == null) return;
		List assignments = model.getPendingAssignments();
		if(assignments.isEmpty()) {
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		
		if(!Utils.askQuestion("Save Changes", "Are you sure you want to save " + 
				assignments.size() + " assignment changes to Salesforce?")) {
			return;
		}
		
		this.queue.run(this, "Saving assignment changes...", (monitor) -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				model.clearErrors();
				this.securityService.saveSetupEntitySecurity(setupEntityType, assignments, monitor);
				model.commitAssignments();
				Utils.runInUiThread(() -> {
					container.layout();
					table.refreshGrid();
					if(model.hasAnyErrors()) {
						Utils.showError("Error Saving Changes", 
							"There were errors saving the assignment changes. " +
							"Please check the cells highlighted in Red color to know more about individual errors.");
					}					
				});
			} catch(Exception e) {
				Utils.handleError(e);
			}
		});		
	}

	
	/**
	 * Stores the text even without a grid, so the next showAssignments applies it.
	 */
	public void setSearchText(String text) {
		this.searchText = text;
		applyFilters();
	}


	private void setFilterMode(FilterMode filterMode) {
		this.filterMode = filterMode;
		applyFilters();
    }

	private void setScope(SourceFilter scope) {
		this.scope = scope;
		applyFilters();
    }
	
	
	/**
	 * Without a grid this does nothing. The stored fields are used when the next model is built.
	 * The status is refreshed because its summary comes from the filtered model.
	 */
	public void applyFilters() {
		if(table == null) return;
		
		model.setEntityFilter(filterMode, scope, searchText);
		table.refreshGrid();
		
		updateStatus();
	}	
	
	/**
	 * Text is not kept in a field; showAssignments reads it from the toolbar's "prosets" search
	 * field instead.
	 */
	public void searchProsets(String text) {
		if(table == null) return;
		model.setProsetFilter(text);
		table.refreshGrid();
	}
	
	
	/**
	 * Only stores the list; it takes effect on the next refresh.
	 */
	public void setProsets(List<Proset> prosets) {
		selectedProsets = prosets;
	}


	@Override
	public void init() {
		if(!initialized) {
			initContent();	
			initialized = true;
		}
	}

	/**
	 * Outside the enterprise edition only a message is added. Toolbar and container stay null, so
	 * refresh cannot be used.
	 */
	private void initContent() {
		if(!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this, this.setupEntityType.getPluralLabel() + " security is not available in this edition");			
			layout();
			return;
		}		
		
		buildToolbar(this);
		this.container  = new SubscribedPanel(this);
		showRefreshHint();
		layout();
	}
	
	/**
	 * Uses the first selected column as the source, since the menu requires exactly one. Nothing
	 * changes if no targets are chosen.
	 */
	private void copyToSelected() {
		DatagridSelection selection = table.getSelection();
		Integer col = selection.getSelectedColumns().get(0);
		Proset srcProset = model.getProset(col);
		
		List<Proset> copyTargets = ProsetCopyMenu.chooseCopyTargets(srcProset, model.getProsets());
		if(!copyTargets.isEmpty()) {
			model.propagateAssignment(selection.getSelectedRows(), srcProset, copyTargets);
			table.redrawGrid();
		}
		
	}

	/**
	 * Copies the source column's assignments on the selected rows to every other proset column.
	 */
	private void copyToOthers() {
		DatagridSelection selection = table.getSelection();
		int col = selection.getSelectedColumns().get(0);
		model.propagateAssignment(col, selection.getSelectedRows());
		table.redrawGrid();
	}
}
