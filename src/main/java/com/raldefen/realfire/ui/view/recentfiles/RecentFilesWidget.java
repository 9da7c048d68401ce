/*
 * Panel that lists recent files from the RecentFilesManager singleton in a single-select data
 * table with a search toolbar and a context menu. The constructor builds the toolbar, then the
 * grid, and subscribes to RecentFiles_Updated so each update reloads the rows from the manager on
 * the UI thread. Selecting a row opens that file's path through the manager. The delete actions
 * ask for confirmation, remove entries from the manager and refresh the grid.
 */
package com.raldefen.realfire.ui.view.recentfiles;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class RecentFilesWidget extends SubscribedPanel {
	private RecentFilesManager		service	= RecentFilesManager.INSTANCE;

	private Toolbar					toolbar;

	private DatatableViewer<RecentFileItem>	grid;

	public RecentFilesWidget(Composite parent) {
		super(parent);
		// The toolbar comes first because the grid's filter listener writes into toolbar; the
		// search lambda reads grid only when it fires, after createGrid has assigned it.
		createToolBar();
		createGrid();

		subs.subscribe(EventType.RecentFiles_Updated, o -> handleUpdates());
	}

	private void handleUpdates() {
		// The refresh goes through Utils.runInUiThread and is skipped once the grid is disposed,
		// so an update arriving after the panel closes does nothing.
		Utils.runInUiThread(() -> {
			if (!Utils.isDisposed(grid)) {
				setInput();
			}
		});
	}

	private void setInput() {
		// Replaces all grid rows with the manager's current list; called at creation, on update
		// events and after deletions.
		grid.setItems(service.getItems());
	}

	private void createToolBar() {
		toolbar = new Toolbar(this);
		toolbar.addSearch(s -> grid.setPatternFilter(s));
		toolbar.addSeparator();

		toolbar.addDeleteItem(this::deleteSelected);
		toolbar.addDeleteAllButton(this::deleteAll);

		toolbar.addSeparator();
		toolbar.finish();
	}

	private void createGrid() {
		DataTableBuilder<RecentFileItem> builder = new DataTableBuilder<>();
		builder.setName(getClass().getCanonicalName());
		builder.setMenuContributor(this::addMenuItems);
		builder.setSelectionHandler(this::handleSelection);
		builder.setMultiSelect(false);
		builder.setFilterListener(s -> toolbar.setSearchText(s));

		// A single Name column, 700 wide, shows each item's file as text with an icon chosen per
		// item by ImageProvider.
		builder.addColumn("Name",
			ColumnType.text,
			700,
			v -> v.getFile(),
			v -> ImageProvider.getObjectImage(v));

		grid = new DatatableViewer<>(this, builder);
		setInput();
	}

	private void handleSelection(List<RecentFileItem> items) {
		// With single-select configured, only the first item is used; an empty selection does
		// nothing.
		if (items.isEmpty()) return;

		RecentFileItem item = items.get(0);
		if (item != null) {
			RecentFilesManager.INSTANCE.openPath(item.getFile());
		}
	}

	private void addMenuItems(MenuBuilder menuMgr) {
		if (grid.hasSelection()) {
			// The selection is captured when the menu is built, so the Open actions work on the
			// items selected at that moment.
			List<RecentFileItem> list = grid.getSelectedItems();

			menuMgr.addAction(Utils.createAction("Open File(s)",
				() -> list.forEach(item -> Utils.openLocalFile(item.getFile()))));

			menuMgr.addAction(Utils.createAction("Open File(s) in System",
				() -> list.forEach(item -> Utils.openWithDefaultApp(item.getFile()))));

			menuMgr.addAction(Utils.createAction("Open Folder(s)",
				() -> list.forEach(item -> Utils.openPath(item.getFile()))));

			menuMgr.addContribution(new Separator());

			menuMgr.addAction(Utils.createAction("Delete", this::deleteSelected));
		}

		// Delete All and Clean Up are added whether or not anything is selected.
		menuMgr.addAction(Utils.createAction("Delete All", this::deleteAll));
		menuMgr.addContribution(new Separator());
		menuMgr.addAction(Utils.createAction("Clean Up", () -> RecentFilesManager.INSTANCE.cleanup()));
	}

	@Override
	public boolean setFocus() {
		return Utils.focusControl(grid);
	}

	private void deleteSelected() {
		List<RecentFileItem> list = grid.getSelectedItems();
		// An empty selection returns before any question is asked.
		if (list.isEmpty()) return;

		boolean answer;

		// The count comes from list.size(), e.g. one selected row gives "remove selected 1 recent
		// files".
		answer = Utils.askQuestion("Remove selected Recent files?",
			"Are you sure you want to remove selected " + list.size() + " recent files?\n\n" +
				"Note: Actual files will not be deleted.");
		if (!answer) return;

		// Each item is removed from the manager and from the viewer one at a time.
		for (RecentFileItem item : list) {
			service.removeFile(item.getFile());
			grid.getTree().setFocus();
			grid.getViewer3().remove(item);
		}

		// After removal the first remaining manager item is selected, or the selection is cleared
		// when none remain; the rows are then reloaded.
		if (!service.getItems().isEmpty()) {
			grid.select(service.getItems().get(0));
		} else {
			grid.clearSelection();
		}
		setInput();
	}

	private void deleteAll() {
		// Nothing is asked when the manager already has no items.
		if (service.getItems().isEmpty()) return;

		boolean answer = Utils.askQuestion("Remove all Recent files?",
			"Are you sure you want to remove all recent files?\n\n" +
				"Note: Actual files will not be deleted.");

		if (answer) {
			service.clear();
			setInput();
		}
	}
}
