/*
 * Shows tab settings for the selected profiles and permsets as an editable grid, in a panel whose
 * content is built once by init. refresh fetches a GlobalTabSecurityInfo on a background runner
 * through ProsetSecurityDataService, then rebuilds the grid on the UI thread with a new
 * ProsetTabModel, header providers and TabDataProvider. Toolbar buttons, the context menu and
 * filters change the model for the selected cells and then redraw or refresh the grid. saveChanges
 * sends the model's changed assignments and then commits them in the model. Filter and highlight
 * choices live in panel fields, so each new model starts with the current settings.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.ProsetCopyMenu;
import com.raldefen.realfire.internal.compareprosets.ProsetSecurityDataService;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TabSecurityPanel extends SubscribedComposite implements Initializable
{
	private Composite container;

	private Toolbar toolbar;
	private ProsetTabModel tabModel;
	private TabColumnHeaders columnHeaders;
	private TabRowHeaders rowHeaders;
	private TabDataProvider dataProvider;
	/**
	 * Null until a fetch returns at least one tab; most actions return early while it is null, and
	 * both showTabs and the failed-fetch path reset it.
	 */
	private DatagridView grid;
	private ProsetSecurityDataService changeTracker;
	/**
	 * Set by setProsets; refresh refuses to run while it is empty.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();

	private Refresher progressRunner;
	private SourceFilter sourceFilter;
	private FilterMode filterMode;
	private String searchText;
	private boolean highlightDifferences;
	/**
	 * Makes init build the content at most once.
	 */
	private boolean initialized;

	public TabSecurityPanel(Composite parent)
	{
		super(parent, SWT.NONE);
		this.changeTracker = new ProsetSecurityDataService();
		this.progressRunner = new Refresher();
		this.filterMode = FilterMode.all;
		this.sourceFilter = SourceFilter.both;
		this.highlightDifferences = true;
		setLayout(Utils.createGridLayout(1, 3, 5));
	}


	/**
	 * Needs container to exist; it is shown after initContent creates container and again when a
	 * failed fetch gives no error info.
	 */
	private void showInitialHint()
	{
		new CodeEditor(container, true, true, false)
				.setText("Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}


	private void buildToolbar(Composite parent)
	{
		toolbar = new Toolbar(parent);

		toolbar.addRefreshAction(this::refresh);
		toolbar.addSeparator();

		// The check marks are taken from the current fields each time this builder runs, so they
		// follow the current filter, source and highlight state.
		toolbar.addMenu("Filter", "icons2/filter.png;icons2/filter_dark.png", menu -> {
			menu.addCheckAction("All", filterMode == FilterMode.all, on -> setFilterMode(FilterMode.all));
			menu.addCheckAction("Modified", filterMode == FilterMode.modified, on -> setFilterMode(FilterMode.modified));
			menu.addCheckAction("Differences", filterMode == FilterMode.difference, on -> setFilterMode(FilterMode.difference));
			menu.addCheckAction("Same", filterMode == FilterMode.same, on -> setFilterMode(FilterMode.same));
			menu.addCheckAction("Errors", filterMode == FilterMode.error, on -> setFilterMode(FilterMode.error));
			menu.addCheckAction("With No Access", filterMode == FilterMode.noaccess, on -> setFilterMode(FilterMode.noaccess));
			menu.addCheckAction("Unassigned", filterMode == FilterMode.unassigned, on -> setFilterMode(FilterMode.unassigned));
			menu.addCheckAction("Default Off", filterMode == FilterMode.defaultoff, on -> setFilterMode(FilterMode.defaultoff));
			menu.addCheckAction("Default On", filterMode == FilterMode.defaulton, on -> setFilterMode(FilterMode.defaulton));
			menu.addCheckAction("Any Not Applicable", filterMode == FilterMode.not_applicable, on -> setFilterMode(FilterMode.not_applicable));
			menu.addSeparator();
			menu.addCheckAction("Both", sourceFilter.isBoth(), on -> setSourceFilter(SourceFilter.both));
			menu.addCheckAction("From Org Local", sourceFilter.isOrgLocal(), on -> setSourceFilter(SourceFilter.org_local));
			menu.addCheckAction("From Packaged Apps", sourceFilter.isPackaged(), on -> setSourceFilter(SourceFilter.packaged));
			menu.addSeparator();
			menu.addCheckAction("Higilight Differences", highlightDifferences, on -> setHighlightDifferences(on));
		});

		// Tab search refilters rows through setSearchText; the proset search filters columns
		// through applySearch, and its "prosets" key is read back in showTabs so a new model keeps
		// that filter.
		toolbar.addSearchField("entities", "Search Tabs", "Searches for tabs and shows the matching items", text -> setSearchText(text));
		toolbar.addSearchField("prosets", "Search Profiles/Permsets", "", this::applySearch);
		toolbar.addSeparator();

		// Each of these three buttons applies one TabAssignType to every selected cell.
		toolbar.addButton("access_none4.png", null, () -> assignSelectedCells(TabAssignType.Unassigned));
		toolbar.addButton("status_success_disabled2.png", null, () -> assignSelectedCells(TabAssignType.DefaultOff));
		toolbar.addButton("icons2/idle.png", null, () -> assignSelectedCells(TabAssignType.DefaultOn));
		toolbar.addRevertItemWithText("", "Reverts changes from selected cells", () -> revertChanges());
		toolbar.addSeparator();

		toolbar.addSaveItem(this::saveChanges);
		toolbar.addSeparator();

		toolbar.finish();
	}


	private void setHighlightDifferences(boolean highlight)
	{
		highlightDifferences = highlight;

		// The choice is stored even without a grid, so showTabs applies it when the next grid is
		// built.
		if(grid == null)
			return;

		this.dataProvider.setHighlightEnabled(highlight);
		grid.redrawGrid();
	}


	public void refresh()
	{
		if(selectedProsets.isEmpty())
		{
			toolbar.showWarning("Please select one or more Profiles/Permsets and try again");
			return;
		}

		// Asks before discarding unsaved edits; declining leaves the current model and grid
		// untouched.
		if(this.tabModel != null && !this.tabModel.getChangedAssignments().isEmpty()
				&& !Utils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresher?".replace("Refresher?", "Refresh?")))
		{
			return;
		}

		toolbar.setStatus("Fetching current assignments...");

		// The fetch runs off the UI thread; every widget change goes back through
		// Utils.runInUiThread.
		progressRunner.run(this, "Fetching current assignments...", (monitor) -> {

			try
			{
				GlobalTabSecurityInfo info = changeTracker.fetchTabSecurity(selectedProsets, monitor);

				Utils.runInUiThread(() -> {
					showTabs(info);
				});
			}
			catch(Exception e)
			{
				// If no error info is produced, the status is cleared and the initial hint is
				// shown instead of an error message.
				ErrorInfo error = Utils.createErrorInfo(null, e);

				Utils.runInUiThread(() -> {
					Utils.disposeChildren(container);
					// The grid widget was just disposed, so grid is cleared and the null checks in
					// the actions make them return early.
					grid = null;

					toolbar.setStatus(error == null ? "" : error.getMessage());

					if(error != null)
						new MessagePanel(container, error.getMessage());
					else
						showInitialHint();
				});
			}

		});

	}


	private void showTabs(GlobalTabSecurityInfo info)
	{
		// The old grid is disposed before anything new is built; with grid null, an empty result
		// leaves the panel with no active grid.
		Utils.disposeChildren(container);
		this.grid = null;

		if(info.getEntities().isEmpty())
		{
			new MessagePanel(container, "There are no tabs found. Check if there are any this org and try again.");
			toolbar.setStatus("No Tabs found");
			return;
		}

		// The new model gets the current tab filter, search text and proset search text, so a
		// refresh keeps what the user had filtered.
		this.tabModel = new ProsetTabModel(info);
		this.tabModel.setTabFilter(this.filterMode, this.sourceFilter, this.searchText);
		this.tabModel.setProsetFilter(this.toolbar.getTextByKey("prosets"));
		updateToolbarStatus();

		this.columnHeaders = new TabColumnHeaders(tabModel);
		this.rowHeaders = new TabRowHeaders(tabModel);
		this.dataProvider = new TabDataProvider(tabModel);
		this.dataProvider.setHighlightEnabled(highlightDifferences);

		DatagridConfig config = new DatagridConfig()
				.setTitle("Tab")
				.setRowDataProvider(columnHeaders)
				.setAlignmentProvider(rowHeaders)
				.setTextProvider(dataProvider)
				.setNullDisplay("")
				.setMenuPopulator(this::buildContextMenu)
				.setHeaderHeight(60)
				.setRowHeight(30);

		this.grid = new DatagridView(container, config);
		// The data provider only receives the grid after the view has been built from the config.
		this.dataProvider.setGrid(grid);
	}


	private void updateToolbarStatus()
	{
		toolbar.setStatus(this.tabModel.getSummary());
	}


	private void assignSelectedCells(TabAssignType type)
	{
		if(grid == null)
			return;

		DatagridSelection selection = grid.getSelection();

		// Every selected column is paired with every selected row, e.g. 2 columns and 3 rows give
		// 6 setAssignType calls.
		for(int ci = 0; ci < selection.getSelectedColumns().size(); ci++)
		{
			for(int ri = 0; ri < selection.getSelectedRows().size(); ri++)
			{
				tabModel.setAssignType(selection.getSelectedColumns().get(ci), selection.getSelectedRows().get(ri), type);
			}
		}
		
		grid.redrawGrid();
	}
	
	

	private void buildContextMenu(MenuRequest request)
	{
		// Runs only as the grid's menu populator, so grid is set when it is called.
		DatagridSelection selection = grid.getSelection();

		MenuBuilder menu = request.getMenu();

		// Copying needs exactly one selected column as the source and at least one other visible
		// proset as a target.
		if(selection.getSelectedColumns().size() == 1 && tabModel.getVisibleProsets().size() > 1)
		{
			menu.addConfiguredMenu("Copy Access", null, m -> {
				m.addItem("To other Profiles/Permsets", () -> copyAccessToOthers());
				m.addItem("To selected Profiles/Permsets", () -> copyAccessToSelected());
			});
		}

		menu.addConfiguredMenu("Open Salesforce UI", null, m -> {
			m.addItem("Profile/Permset View Page", () -> {

				// Opens one page per selected column: a profile gets "?s=ObjectsAndTabs" after its
				// id, any other proset gets "?s=EntityPermissions".
				for(Integer ci : selection.getSelectedColumns())
				{
					Proset proset = tabModel.getProset(ci);

					if(proset.isProfile())
						proset.getConnection().openUrl(proset.getId() + "?s=ObjectsAndTabs");
					else
						proset.getConnection().openUrl(proset.getId() + "?s=EntityPermissions");
				}
			});
		});

		// Uses the cell where the menu was opened, not the selection.
		if(tabModel.hasErrors(request.getColumnIndex(), request.getRowIndex()))
		{
			menu.addAction(Utils.createAction("View Errors", () -> {
				Utils.showError("Save Errors", tabModel.getErrors(request.getColumnIndex(), request.getRowIndex()).toString());
			}));
		}

	}


	private void copyAccessToSelected()
	{
		DatagridSelection selection = grid.getSelection();

		// The single selected column is the source; an empty target choice changes nothing and
		// skips the redraw.
		Proset proset = tabModel.getProset(selection.getSelectedColumns().get(0));
		List<Proset> targetProsets = ProsetCopyMenu.chooseCopyTargets(proset, tabModel.getVisibleProsets());

		if(!targetProsets.isEmpty())
		{
			tabModel.applyToProsets(selection.getSelectedRows(), proset, targetProsets);
			grid.redrawGrid();
		}
	}


	private void copyAccessToOthers()
	{
		DatagridSelection selection = grid.getSelection();
		// Copies the selected rows from the selected column to the model's other prosets.
		this.tabModel.applyToOthers(selection.getSelectedColumns().get(0), selection.getSelectedRows());
		grid.redrawGrid();
	}


	public void revertChanges()
	{
		// Returns when there is no usable grid, such as before the first fetch.
		if(Utils.isDisposed2(this.grid))
			return;

		DatagridSelection selection = this.grid.getSelection();

		// Each selected column and row pair is reset through the model, then the grid is redrawn
		// once.
		for(int ci = 0; ci < selection.getSelectedColumns().size(); ci++)
		{
			for(int ri = 0; ri < selection.getSelectedRows().size(); ri++)
			{
				tabModel.resetAssignment(selection.getSelectedColumns().get(ci), selection.getSelectedRows().get(ri));
			}
		}

		this.grid.redrawGrid();
	}


	public void saveChanges()
	{
		if(this.grid == null)
			return;

		// Read on the UI thread before the background run starts, so the count shown in the
		// question matches what is sent.
		List added = this.tabModel.getChangedAssignments();

		if(added.isEmpty())
		{
			Utils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if(!Utils.askQuestion("Save Changes", "Are you sure you want to save " + added.size() + " assignment changes to Salesforce?"))
			return;

		progressRunner.run(this, "Saving assignment changes...", monitor -> {

			monitor.beginTask("Saving assignment changes...", -1);

			try
			{
				// Old errors are cleared first so only this save's errors remain; if
				// saveTabSecurity throws, commitChanges is skipped and the exception goes to
				// Utils.handleError.
				tabModel.clearErrors();
				changeTracker.saveTabSecurity(added, monitor);
				tabModel.commitChanges();

				// The refresh and error check run on the UI thread; hasAnyErrors reports the
				// per-cell errors recorded during the save.
				Utils.runInUiThread(() -> {
					container.layout();
					grid.refreshGrid();

					if(tabModel.hasAnyErrors())
						Utils.showError("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
				});

			}
			catch(Exception e)
			{
				Utils.handleError(e);
			}

		});
	}


	public void setSearchText(String text)
	{
		this.searchText = text;
		// refreshGrid applies search text, filter mode and source filter together.
		refreshGrid();
	}


	private void setFilterMode(FilterMode mode)
	{
		this.filterMode = mode;
		refreshGrid();
	}


	private void setSourceFilter(SourceFilter filter)
	{
		this.sourceFilter = filter;
		refreshGrid();
	}


	public void refreshGrid()
	{
		// Filter changes made before a grid exists stay in the fields and are applied by showTabs.
		if(grid == null)
			return;

		this.tabModel.setTabFilter(filterMode, sourceFilter, searchText);
		this.grid.refreshGrid();
		updateToolbarStatus();
	}


	public void applySearch(String text)
	{
		if(grid == null)
			return;

		// Filters only columns; unlike refreshGrid, it does not update the toolbar summary.
		this.tabModel.setProsetFilter(text);
		this.grid.refreshGrid();
	}


	public void setProsets(List<Proset> selected)
	{
		// Takes effect on the next refresh; the current grid is not changed.
		this.selectedProsets = selected;
	}


	@Override
	public void init()
	{
		if(!initialized)
		{
			initContent();
			initialized = true;
		}
	}


	private void initContent()
	{
		// Without the enterprise feature, only a message is shown, with no toolbar or container;
		// init still marks the panel initialized, so this is not retried.
		if(!LicenseFeatures.INSTANCE.isEnterprise())
		{
			new MessagePanel(this, "Tab security is not available in this edition");
			layout();
			return;
		}

		buildToolbar(this);

		container = new SubscribedPanel(this);
		showInitialHint();

		layout();
	}
	
}
