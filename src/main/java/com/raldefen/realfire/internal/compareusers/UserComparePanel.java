/*
 * SWT panel that compares permissions of several selected users for one item type. init builds the
 * toolbar and a results area once. fetchDetails runs detailsFetcher inside a Refresher task and
 * then hands the resulting UserPermissionMatrix to showDetails on the UI thread. showDetails
 * replaces the results area with a DatagridView fed by DetailsTable, SummaryView and Highlighter.
 * Toolbar filters and searches update the matrix filters and refresh the grid, and do nothing to
 * the view until a grid exists. Users come from setSelectedUsers, and in object and field modes
 * the object selector supplies selectedObjects and starts a fetch.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.realfire.internal.compareprosets.objects.ObjectSecurityImagePainter;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class UserComparePanel extends SubscribedComposite implements Initializable {

	private Composite resultsArea;
	private DetailsTable detailsTable;
	private SummaryView summaryView;
	private Highlighter highlighter;
	private UserPermissionMatrix userDetails;
	private DatagridView grid;
	private Toolbar toolbar;
	/**
	 * Starts empty, so Refresh shows an error until setSelectedUsers supplies users.
	 */
	private List<UserRecord> selectedUsers = new ArrayList<>();
	private DetailsFetcher detailsFetcher = new DetailsFetcher();
	private FilterMode viewFilter = FilterMode.all;
	private Refresher taskRunner = new Refresher();
	private String searchText;
	/**
	 * On by default, so each new grid highlights differences until this is turned off in the View
	 * menu.
	 */
	private boolean highlightDifferences = true;
	/**
	 * Guards init so that repeated calls do not build a second toolbar and results area.
	 */
	private boolean initialized;
	private ItemType mode;
	/**
	 * Stays null until the object selector returns a list. refreshStatus reports its size while no
	 * details are loaded.
	 */
	private List<SobjectSummary> selectedObjects;
	// the toolbar is created later, so it is looked up only when an error is shown
	private ObjectSelector objectPicker = new ObjectSelector(this::onObjectsSelected,
			text -> toolbar.showError(text));

	public UserComparePanel(Composite parent, ItemType mode) {
		super(parent, SWT.NONE);
		this.mode = mode;
		setLayout(Utils.createGridLayout(1, 3, 5));
	}

	@Override
	public void init() {
		if (initialized)
			return;
		buildLayout();
		initialized = true;
	}

	private void buildLayout() {
		buildToolbar();
		// This container is cleared and refilled on every successful fetch or failed fetch.
		resultsArea = new SubscribedPanel(this);
		addHintLabel();
		layout();
	}

	private void addHintLabel() {
		// The hint is shown before the first fetch and again after a failure that yields no error
		// info.
		CodeEditor editor = new CodeEditor(resultsArea, true, true, false);
		editor.setText("Click Refresh to fetch details for selected users and show the comparision");
	}

	private void buildToolbar() {
		toolbar = new Toolbar(this);

		// Only object and field modes need an object selection, so only they get the Select
		// Objects button.
		if (mode == ItemType.objects || mode == ItemType.fields)
			toolbar.addTextItem(null, "Select Objects", "Select one or more objects to compare permissions",
					() -> openObjectPicker());

		toolbar.addRefreshAction(this::fetchDetails);
		toolbar.addSeparator();

		// The "entities" field filters the compared items. The "users" field's text is read back
		// by key in showDetails, so a new grid keeps the user filter.
		toolbar.addSearchField("entities", "Search " + mode.getLabel(), "Search for User object fields",
				text -> setSearchText(text));

		toolbar.addSearchField("users", "Search Users", "Search users by name, username or email", this::filterUsers);
		toolbar.addSeparator();

		// Each check mark reflects the viewFilter value at the time this builder runs.
		toolbar.addMenuButton("View", null, menu -> {
			menu.addCheckAction("All", this.viewFilter == FilterMode.all, action -> setViewFilter(FilterMode.all));
			menu.addCheckAction("Differences", this.viewFilter == FilterMode.difference,
					action -> setViewFilter(FilterMode.difference));
			menu.addCheckAction("Same", this.viewFilter == FilterMode.same, action -> setViewFilter(FilterMode.same));
			// Because this is an else-if chain, an assignable mode gets only Assigned and
			// Unassigned, even if it is also fields, Tabs or objects.
			if (mode.isAssignable()) {
				menu.addCheckAction("Assigned", this.viewFilter == FilterMode.assigned,
						action -> setViewFilter(FilterMode.assigned));
				menu.addCheckAction("Unassigned", this.viewFilter == FilterMode.unassigned,
						action -> setViewFilter(FilterMode.unassigned));
			} else if (mode == ItemType.fields) {
				menu.addCheckAction("Read", this.viewFilter == FilterMode.read,
						action -> setViewFilter(FilterMode.read));
				menu.addCheckAction("Edit", this.viewFilter == FilterMode.edit,
						action -> setViewFilter(FilterMode.edit));
			} else if (mode == ItemType.Tabs) {
				menu.addCheckAction("Default On", this.viewFilter == FilterMode.defaulton,
						action -> setViewFilter(FilterMode.defaulton));
				menu.addCheckAction("Default Off", this.viewFilter == FilterMode.defaultoff,
						action -> setViewFilter(FilterMode.defaultoff));
				menu.addCheckAction("Hidden", this.viewFilter == FilterMode.hidden,
						action -> setViewFilter(FilterMode.hidden));
			} else if (mode == ItemType.objects) {
				menu.addCheckAction("With No Access", this.viewFilter == FilterMode.noaccess,
						action -> setViewFilter(FilterMode.noaccess));
				menu.addCheckAction("With Any Access", this.viewFilter == FilterMode.anyaccess,
						action -> setViewFilter(FilterMode.anyaccess));
				menu.addCheckAction("With Create Access", this.viewFilter == FilterMode.create,
						action -> setViewFilter(FilterMode.create));
				menu.addCheckAction("With Edit Access", this.viewFilter == FilterMode.edit,
						action -> setViewFilter(FilterMode.edit));
				menu.addCheckAction("With Delete Access", this.viewFilter == FilterMode.delete,
						action -> setViewFilter(FilterMode.delete));
				menu.addCheckAction("With View All Access", this.viewFilter == FilterMode.viewall,
						action -> setViewFilter(FilterMode.viewall));
				menu.addCheckAction("With Modify All Access", this.viewFilter == FilterMode.modifyall,
						action -> setViewFilter(FilterMode.modifyall));
			}
			menu.addSeparator();
			// The callback receives the new checked state as a boolean.
			menu.addCheckAction("Higilight Differences", this.highlightDifferences, action -> {
				setHighlightDifferences(action);
			});

		});
		toolbar.addSeparator();
		toolbar.build();
	}

	/**
	 * The flag is stored even when no grid exists, so showDetails applies it to the next
	 * highlighter.
	 */
	private void setHighlightDifferences(boolean highlight) {
		this.highlightDifferences = highlight;
		if (grid == null)
			return;
		this.highlighter.setEnabled(highlight);
		this.grid.redrawGrid();
	}

	private void setViewFilter(FilterMode filter) {
		this.viewFilter = filter;
		this.applyFilters();
	}

	public void setSearchText(String text) {
		// A null value becomes "", and the text is stored lowercased.
		this.searchText = Dtils.emptyIfNull(text).toLowerCase();
		applyFilters();
	}

	/**
	 * viewFilter and searchText stay in the panel and are reapplied in showDetails, so changes
	 * made before a fetch still take effect.
	 */
	private void applyFilters() {
		if (grid == null)
			return;

		userDetails.setItemFilter(viewFilter, searchText);
		grid.refreshGrid();
		refreshStatus();
	}

	public void filterUsers(String text) {
		if (grid == null)
			return;

		// Unlike applyFilters, this does not refresh the status text.
		userDetails.setUserFilter(text);
		grid.refreshGrid();
	}

	public void fetchDetails() {
		if (selectedUsers.isEmpty()) {
			toolbar.showError("Please select one or more Users and try again");
			return;
		}
		String msg = "Fetching User Details...";
		toolbar.setStatus(msg);
		// The task body posts every widget change back through Utils.runInUiThread. On success it
		// shows the new matrix; on failure it clears the results area.
		this.taskRunner.run(this, msg, (monitor) -> {
			try {
				UserPermissionMatrix details = detailsFetcher.fetch(selectedUsers, this.selectedObjects, mode,
						monitor);
				Utils.runInUiThread(() -> {
					showDetails(details);
				});
			} catch (Exception e) {
				// createErrorInfo can return null, checked below. In that case the hint label is
				// restored instead of a message panel.
				ErrorInfo error = Utils.createErrorInfo(null, e);
				Utils.runInUiThread(() -> {
					Utils.disposeChildren(this.resultsArea);
					if (error != null)
						new MessagePanel(resultsArea, error.getMessage());
					else
						addHintLabel();
				});
			}
		});
	}

	private void showDetails(UserPermissionMatrix details) {
		// Old grid widgets are disposed before new ones are created in the same container.
		Utils.disposeChildren(this.resultsArea);
		this.userDetails = details;
		this.userDetails.setItemFilter(viewFilter, searchText);
		// Reuses the current "users" search text so the user filter survives a refetch.
		this.userDetails.setUserFilter(this.toolbar.getTextByKey("users"));
		refreshStatus();
		detailsTable = new DetailsTable(details);
		summaryView = new SummaryView(details);
		highlighter = new Highlighter(details);
		highlighter.setEnabled(this.highlightDifferences);
		// One matrix backs all three providers. The header is 60 high and rows are 30.
		DatagridConfig config = new DatagridConfig()
				.setTitle(mode.getLabel())
				.setRowDataProvider(detailsTable)
				.setAlignmentProvider(summaryView)
				.setTextProvider(highlighter)
				.setMenuPopulator(this::showRowMenu)
				.setHeaderHeight(60)
				.setRowHeight(30);
		// Only object mode registers the painter under the "OBJECT_SECURITY_IMAGE" key.
		if (mode == ItemType.objects)
			config.setCellPainters(Dtils.mapOf("OBJECT_SECURITY_IMAGE",
					ObjectSecurityImagePainter.create()));
		
		grid = new DatagridView(this.resultsArea, config);

		// The grid must exist before the highlighter can be linked to it, so this step follows
		// construction.
		this.highlighter.setGrid(this.grid);

	}

	private void refreshStatus() {
		if (toolbar == null)
			return;

		// Before any details are loaded, the status shows the number of selected objects, for
		// example "3 objects selected".
		if (this.userDetails != null)
			toolbar.setStatus(userDetails.getStatusText());
		else
			toolbar.setStatus(this.selectedObjects.size() + " objects selected");
	}

	public void setSelectedUsers(List<UserRecord> selectedUsers) {
		this.selectedUsers = selectedUsers;
		this.objectPicker.setUsers(selectedUsers);
	}

	private void showRowMenu(MenuRequest req) {
		DatagridSelection selection = grid.getSelection();
		// No menu items are added unless cells are selected. View Access Source appears only for
		// modes that report an access source.
		if (!selection.hasSelection())
			return;
		MenuBuilder menu = req.getMenu();
		if (mode.hasAccessSource())
			menu.addItem("View Access Source", this::showAccessSource);
		menu.addConfiguredMenu("Open Salesforce UI", null, submenu -> {
			submenu.addItem("User View Page", () -> {
				// Opens one page per selected column, mapping each column index to a user. Each
				// page is opened on that user's own connection with the user id plus
				// "?s=ObjectsAndTabs".
				for (Integer index : selection.getSelectedColumns()) {
					UserRecord user = this.userDetails.getUser(index);
					user.getConnection().openUrl(user.getId() + "?s=ObjectsAndTabs");
				}
			});
		});
	}

	private void showAccessSource() {
		DatagridSelection selection = grid.getSelection();
		if (!selection.hasSelection())
			return;
		// Uses only the first selected column and row. A null result shows nothing.
		String prosetsText = this.userDetails.getProsetsText(selection.getSelectedColumns().get(0),
				selection.getSelectedRows().get(0));
		if (prosetsText != null)
			Utils.showInfo("Object Access Source", prosetsText);
	}

	private void openObjectPicker() {
		this.objectPicker.showSelector();
		
	}

	/**
	 * Choosing objects starts a fetch right away with the new list and then updates the status.
	 */
	private void onObjectsSelected(List<SobjectSummary> objectsList) {
		this.selectedObjects = objectsList;
		this.fetchDetails();
		this.refreshStatus();
	}

}
