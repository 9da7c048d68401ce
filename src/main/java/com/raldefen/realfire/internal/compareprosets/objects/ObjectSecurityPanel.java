/*
 * Shows object-level permissions for chosen profiles and permission sets as a grid, with a toolbar
 * for filters, searches, grant/revoke buttons, revert and save. setProsets and setObjects store
 * the selection; refresh fetches data in a background job, wraps it in an ObjectPermissionSet and
 * builds the grid on the UI thread. Edits change that permission set in memory and redraw the
 * grid; save sends the changed entries in another background job. Most actions do nothing until a
 * fetch succeeds, because they return early while table is null.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ObjectSecurityPanel extends SubscribedComposite {
	private SalesforceConnection connection;

	private Composite container;
	/**
	 * These helpers and the grid are recreated on every buildTable; table is reset to null when a
	 * fetch fails.
	 */
	private ObjectRowsProvider rowsProvider;
	private ColumnsProvider columnsProvider;
	private DifferenceHighlighter highlighter;
	private DatagridView table;

	/**
	 * Replaced on each refresh and shared by every action; it holds the fetched values, pending
	 * edits and save errors.
	 */
	private ObjectPermissionSet permissions;

	private List<Proset> prosets;

	private Refresher jobRunner = new Refresher();

	private Toolbar toolbar;
	private ProsetSecurityDataService securityService = new ProsetSecurityDataService();
	/**
	 * Filter and highlight state outlive each fetch and are reapplied when buildTable creates a
	 * new grid.
	 */
	private FilterMode changeFilter = FilterMode.all;
	private SourceFilter sourceFilter = SourceFilter.both;
	private String objectSearch;
	private boolean highlightDifferences = true;

	private List<SobjectSummary> selectedObjects = new ArrayList<SobjectSummary>();

	/**
	 * Without the Enterprise feature it shows only a message and returns, so toolbar and container
	 * stay null and updateStatus returns early.
	 */
	public ObjectSecurityPanel(Composite parent, SalesforceConnection connection,
			String selectedObjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;

		if (!LicenseFeatures.INSTANCE.isEnterprise()) {
			new MessagePanel(this,
					"Object Security module is not available in Enterprise Edition");
			return;
		}

		if (Dtils.isNotBlank(selectedObjectName)) {
			// A blank or null name leaves the selection empty.
			selectedObjects.add(connection.getSobjectSummary(selectedObjectName));
		}

		buildToolbar(this);

		// The container must exist before showRefreshHint, which places the hint inside it.
		container = new SubscribedPanel(this, SWT.NONE);

		showRefreshHint();
		updateStatus();
	}

	private void buildToolbar(Composite parent) {
		toolbar = new Toolbar(parent);
		toolbar.addRefreshAction(() -> refresh());
		toolbar.addSeparator();

		toolbar.addMenuButton("Filter",
				"icons2/filter.png;icons2/filter_dark.png", menu -> {
					// Each item's checked state is read from the current fields when this
					// populator runs; picking one stores the new mode and reapplies filters.
					menu.addCheckItem("All", changeFilter == FilterMode.all,
							selected -> setChangeFilter(FilterMode.all));
					menu.addCheckItem("Modified", changeFilter == FilterMode.modified,
							selected -> setChangeFilter(FilterMode.modified));
					menu.addCheckItem("Differences", changeFilter == FilterMode.difference,
							selected -> setChangeFilter(FilterMode.difference));
					menu.addCheckItem("Same", changeFilter == FilterMode.same,
							selected -> setChangeFilter(FilterMode.same));
					menu.addCheckItem("Errors", changeFilter == FilterMode.error,
							selected -> setChangeFilter(FilterMode.error));
					menu.addCheckItem("No Access", changeFilter == FilterMode.noaccess,
							selected -> setChangeFilter(FilterMode.noaccess));
					menu.addCheckItem("Any Access", changeFilter == FilterMode.anyaccess,
							selected -> setChangeFilter(FilterMode.anyaccess));
					menu.addCheckItem("Create Access", changeFilter == FilterMode.create,
							selected -> setChangeFilter(FilterMode.create));
					menu.addCheckItem("Edit Access", changeFilter == FilterMode.edit,
							selected -> setChangeFilter(FilterMode.edit));
					menu.addCheckItem("Delete Access", changeFilter == FilterMode.delete,
							selected -> setChangeFilter(FilterMode.delete));
					menu.addCheckItem("View All Access", changeFilter == FilterMode.viewall,
							selected -> setChangeFilter(FilterMode.viewall));
					menu.addCheckItem("Modify All Access", changeFilter == FilterMode.modifyall,
							selected -> setChangeFilter(FilterMode.modifyall));
					menu.addCheckItem("Any Not Applicable", changeFilter == FilterMode.not_applicable,
							selected -> setChangeFilter(FilterMode.not_applicable));
					menu.addSeparator();
					menu.addCheckItem("Both", sourceFilter.isBoth(),
							selected -> setSourceFilter(SourceFilter.both));
					menu.addCheckItem("From Org Local", sourceFilter.isOrgLocal(),
							selected -> setSourceFilter(SourceFilter.org_local));
					menu.addCheckItem("From Packaged Apps", sourceFilter.isPackaged(),
							selected -> setSourceFilter(SourceFilter.packaged));
					menu.addSeparator();
					// Unlike the filter items, this one uses the selected Boolean value.
					menu.addCheckItem("Higilight Differences", highlightDifferences,
							selected -> setHighlightDifferences(selected.booleanValue()));
				});

		// The keys "objects" and "prosets" are how buildTable reads the search texts back from the
		// toolbar.
		toolbar.addSearchField("objects", "Search Objects", "Search Objects",
				text -> searchObjects(text));
		toolbar.addSearchField("prosets", "Search Profiles/Permsets",
				"Search Profiles/Permsets", text -> searchProsets(text));
		toolbar.addSeparator();

		// Each revoke/grant pair calls setAccess with its access type and flag, applied to every
		// selected cell.
		toolbar.addImageOnlyItem("access_create_disabled.png", "Revoke Create access",
				() -> setAccess(ObjectAccessType.create, false));
		toolbar.addImageOnlyItem("access_create.png", "Grant Create access",
				() -> setAccess(ObjectAccessType.create, true));

		toolbar.addImageOnlyItem("access_read_disabled.png", "Revoke Read access",
				() -> setAccess(ObjectAccessType.read, false));
		toolbar.addImageOnlyItem("access_read.png", "Grant Read access",
				() -> setAccess(ObjectAccessType.read, true));

		toolbar.addImageOnlyItem("access_update_disabled.png", "Revoke Update access",
				() -> setAccess(ObjectAccessType.update, false));
		toolbar.addImageOnlyItem("access_update.png", "Grant Update access",
				() -> setAccess(ObjectAccessType.update, true));

		toolbar.addImageOnlyItem("access_delete_disabled.png", "Revoke Delete access",
				() -> setAccess(ObjectAccessType.delete, false));
		toolbar.addImageOnlyItem("access_delete.png", "Grant Delete access",
				() -> setAccess(ObjectAccessType.delete, true));

		toolbar.addImageOnlyItem("access_viewall_disabled.png", "Revoke View All access",
				() -> setAccess(ObjectAccessType.viewall, false));
		toolbar.addImageOnlyItem("access_viewall.png", "Grant View All access",
				() -> setAccess(ObjectAccessType.viewall, true));

		toolbar.addImageOnlyItem("access_modifyall_disabled.png",
				"Revoke Modify All access",
				() -> setAccess(ObjectAccessType.modifyall, false));
		toolbar.addImageOnlyItem("access_modifyall.png", "Grant Modify All access",
				() -> setAccess(ObjectAccessType.modifyall, true));

		toolbar.addRevertItemWithText(null, "Revert selected changes",
				() -> revertChanges());
		toolbar.addSeparator();

		toolbar.addSaveItem(() -> saveChanges());
		toolbar.addSeparator();

		toolbar.finish();

	}

	/**
	 * The flag is stored even before a grid exists so buildTable can pass it to the next
	 * highlighter.
	 */
	private void setHighlightDifferences(boolean highlight) {
		this.highlightDifferences = highlight;
		if (table == null) {
			return;
		}
		highlighter.setEnabled(highlight);
		table.redrawGrid();
	}

	/**
	 * setProsets must be called first, since prosets is read here directly; an empty list only
	 * shows a warning.
	 */
	public void refresh() {
		if (prosets.isEmpty()) {
			toolbar.showWarning(
					"Please select one or more Profiles/Permsets and try again");
			return;
		}

		if (permissions != null && permissions.hasChanges()) {
			if (!Utils.askQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}

		toolbar.setStatus("Fetching details...");

		// The fetch runs on a worker thread, so all widget work goes through runInUiThread.
		jobRunner.run(this, "Fetching Details...", monitor -> {
			try {
				permissions = new ObjectPermissionSet(
						securityService.fetchObjectSecurity(prosets,
								selectedObjects, monitor));
				Utils.runInUiThread(() -> {
					buildTable(permissions);
				});
			} catch (Throwable e) {
				// The error info is built on the worker thread; when it is null, no message is
				// shown and the hint is restored.
				ErrorInfo errorInfo = Utils.createErrorInfo(null, e);
				Utils.runInUiThread(() -> {
					Utils.disposeChildren(container);
					// Clearing table makes later toolbar actions no-ops until the next successful
					// refresh.
					table = null;
					toolbar.setStatus(errorInfo == null ? "" : errorInfo.getMessage());
					if (errorInfo != null) {
						new MessagePanel(container, errorInfo.getMessage());
					} else {
						showRefreshHint();
					}
				});
			}
		});
	}

	private void showRefreshHint() {
		new CodeEditor(container, true, true, false).setText(
				"Click Refresh to fetch current assignments for selected (or all if none selected) objects. "
						+ "Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	/**
	 * Filters are applied to the model before the providers and grid are created, so the new grid
	 * shows the filtered rows; the object search text is read from the toolbar field here.
	 */
	private void buildTable(ObjectPermissionSet permissions) {
		Utils.disposeChildren(container);

		permissions.applyFilter(changeFilter, sourceFilter,
				toolbar.getTextByKey("objects"));
		permissions.setFilter(toolbar.getTextByKey("prosets"));
		updateStatus();

		rowsProvider = new ObjectRowsProvider(permissions);
		columnsProvider = new ColumnsProvider(permissions);
		highlighter = new DifferenceHighlighter(permissions);
		highlighter.setEnabled(highlightDifferences);

		// Sorting and inline editing are off, so cells change only through toolbar and menu
		// actions.
		DatagridConfig config = new DatagridConfig()
				.setAlignmentProvider(rowsProvider)
				.setRowDataProvider(columnsProvider)
				.setTextProvider(highlighter).setHeaderHeight(60).setRowHeight(30)
				.setSortable(false)
				.setEditable(false).setNullDisplay("")
				.setMenuPopulator(this::showContextMenu)
				.setTitle("Object")
				.setCellPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE",
						ObjectSecurityImagePainter.create()));

		table = new DatagridView(container, config);
	}

	/**
	 * The menu stays empty when nothing is selected.
	 */
	private void showContextMenu(MenuRequest request) {
		DatagridSelection selection = table.getSelection();
		if (!selection.hasSelection()) {
			return;
		}

		MenuBuilder menu = request.getMenu();

		// Copying needs exactly one selected column as the source and at least one other profile
		// or permission set to copy into.
		if (selection.getSelectedColumns().size() == 1
				&& permissions.getProsets().size() > 1) {
			menu.addConfiguredMenu("Copy Access", null, m -> {
				m.addItem("To other Profiles/Permsets",
						() -> copyToOthers());
				m.addItem("To selected Profiles/Permsets",
						() -> copyToSelected());
			});
		}

		menu.addConfiguredMenu("Open Salesforce UI", null, m -> {
			m.addItem("Profile/Permset View Page", () -> {
				// Opens one page per selected column: profiles use the "?s=ObjectsAndTabs"
				// section, permission sets "?s=EntityPermissions".
				for (Integer col : selection.getSelectedColumns()) {
					Proset proset = permissions.getProset(col);
					if (proset.isProfile()) {
						proset.getConnection().openUrl(proset.getId()
								+ "?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openUrl(proset.getId()
								+ "?s=EntityPermissions");
					}
				}
			});
		});

		// Uses the cell under the pointer from the request, not the selection, to decide whether
		// errors can be viewed.
		if (permissions.isErrored(request.getRowIndex(), request.getColumnIndex())) {
			menu.addAction(Utils.createAction("View Errors", () -> {
				Utils.showError("Save Errors",
						permissions.getErrors(request.getRowIndex(), request.getColumnIndex())
								.toString());
			}));
		}
	}

	/**
	 * The first selected column is the source; if the user picks no targets, nothing is copied and
	 * the grid is not redrawn.
	 */
	private void copyToSelected() {
		DatagridSelection selection = table.getSelection();
		Proset sourceProset = permissions
				.getProset(selection.getSelectedColumns().get(0));

		List<Proset> targetElements = ProsetCopyMenu
				.chooseCopyTargets(sourceProset, permissions.getProsets());
		if (!targetElements.isEmpty()) {
			permissions.copyAccess(selection.getSelectedRows(),
					sourceProset, targetElements);
			table.redrawGrid();
		}
	}

	/**
	 * Passes the first selected column and the selected rows to copyAccessToOthers.
	 */
	private void copyToOthers() {
		DatagridSelection selection = table.getSelection();
		permissions.copyAccessToOthers(selection.getSelectedColumns().get(0),
				selection.getSelectedRows());
		table.redrawGrid();
	}

	/**
	 * Before any fetch it shows the selection size, such as "3 objects selected"; afterwards it
	 * shows the permission set's summary.
	 */
	private void updateStatus() {
		if (toolbar == null) {
			return;
		}
		if (permissions != null) {
			toolbar.setStatus(permissions.getSummaryText());
		} else {
			toolbar.setStatus(selectedObjects.size() + " objects selected");
		}
	}

	/**
	 * Resets every cell in the cross product of selected columns and rows, for example 2 columns
	 * by 3 rows gives 6 resetPermission calls.
	 */
	public void revertChanges() {
		if (Utils.isNullOrDisposed(table)) {
			return;
		}
		DatagridSelection selection = table.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				permissions.resetPermission(
						selection.getSelectedColumns().get(i),
						selection.getSelectedRows().get(j));
			}
		}
		table.redrawGrid();
	}

	/**
	 * The changed entries are collected on the UI thread before the confirmation, and their count
	 * appears in the question.
	 */
	public void saveChanges() {
		if (table == null) {
			return;
		}

		List list = permissions.getChangedPermissions();
		if (list.isEmpty()) {
			Utils.showError("No Changes",
					"No permission changes have been made!");
			return;
		}

		if (!Utils.askQuestion("Save Changes",
				"Are you sure you want to save " + list.size()
						+ " assignment changes to Salesforce?"))
			return;

		jobRunner.run(this, "Saving Changes...", monitor -> {
			// A total of -1 is IProgressMonitor.UNKNOWN, giving an indeterminate progress bar.
			monitor.beginTask("Saving assignment changes...", -1);

			try {
				// Old errors are cleared first so that after the save only errors from this
				// attempt remain.
				permissions.clearErrors();
				securityService.saveObjectSecurity(list, monitor);
				// Runs only if saveObjectSecurity returns without throwing; an exception goes to
				// handleError instead.
				permissions.acceptCurrent();

				Utils.runInUiThread(() -> {
					table.refreshGrid();

					// Per-cell failures do not stop the save; they are reported together after the
					// grid is refreshed.
					if (permissions.hasAnyErrors()) {
						Utils.showError("Error Saving Changes",
								"There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception e) {
				Utils.handleError(e);
			}
		});
	}

	/**
	 * The text is not stored in a field; buildTable reads it back from the toolbar when the grid
	 * is rebuilt.
	 */
	public void searchProsets(String text) {
		if (table == null) {
			return;
		}
		permissions.setFilter(text);
		table.refreshGrid();
		updateStatus();
	}

	/**
	 * Stored so applyFilters can combine it with the current change and source filters.
	 */
	public void searchObjects(String text) {
		this.objectSearch = text;
		applyFilters();
	}

	private void setChangeFilter(FilterMode mode) {
		this.changeFilter = mode;
		applyFilters();
	}

	private void setSourceFilter(SourceFilter filter) {
		this.sourceFilter = filter;
		applyFilters();
	}

	/**
	 * Before the first successful fetch, only the stored state changes.
	 */
	public void applyFilters() {
		if (table == null) {
			return;
		}
		permissions.applyFilter(changeFilter, sourceFilter, objectSearch);
		table.refreshGrid();
		updateStatus();
	}

	/**
	 * Applies the change to every selected column and row pair, for example 2 by 3 gives 6
	 * setAccess calls, then redraws once.
	 */
	public void setAccess(ObjectAccessType accessType, boolean grant) {
		if (table == null) {
			return;
		}
		DatagridSelection selection = table.getSelection();
		for (int i = 0; i < selection.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selection.getSelectedRows().size(); j++) {
				permissions.setAccess(selection.getSelectedColumns().get(i),
						selection.getSelectedRows().get(j), accessType, grant);
			}
		}
		table.redrawGrid();
	}

	/**
	 * Only stores the list; the next refresh reads it.
	 */
	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		updateStatus();
	}

	/**
	 * Replaces the list, dropping any object preselected in the constructor.
	 */
	public void setObjects(List<SobjectSummary> list) {
		this.selectedObjects = list;
		updateStatus();
	}

}
