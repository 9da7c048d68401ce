/*
 * Panel that shows the editor files from EditorFilesService in a table, with a toolbar and a
 * context menu to refresh, filter, open, delete and merge them. On the free edition it shows only
 * a message panel and leaves table null. Otherwise it subscribes to editor-file update events,
 * builds the toolbar and then the table, and fills the table through reload. Refresh, update
 * events and deletes all go through reload too.
 */
package com.raldefen.realfire.internal.editorfiles;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class EditorFilesView extends SubscribedComposite {

	private DataTableWidget<EditorFileEntry> table;

	public EditorFilesView(Composite parent) {
		super(parent);
		
		// The early return means no subscription, toolbar or table is created, so table stays null
		// here.
		if(LicenseFeatures.INSTANCE.isFree()) {
			new MessagePanel(this, "Editor Files feature is available in Essential+ editions");
			return;
		}
		
		// subs comes from SubscribedComposite. Each EditorFiles_Updated event rescans the files
		// directory.
		subs.subscribe(EventType.EditorFiles_Updated, this::onEditorFilesUpdated);
		
		// The toolbar's filter and delete lambdas read table only when they run, so it can be
		// built before the table exists.
		createToolbar(this);

		createTable(this);
		
		reload();
		
	}

	/**
	 * The empty override stops SWT's subclassing check from rejecting this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
	}
	
	private void onEditorFilesUpdated(Event2 e) {
		Dtils.runQuietly(() -> reload());
	}
	
	private void reload() {
		// The null check covers the free-edition path, where no table was built.
		if (table != null) {
			table.setItems(EditorFilesService.instance.listEditorFiles());
		}
	}

	private void createTable(Composite parent) {
		DataTableBuilder<EditorFileEntry> dataTableBuilder = new DataTableBuilder<>();

		dataTableBuilder.setName(this.getClass().getCanonicalName());
		dataTableBuilder.setCheckable(false);

		dataTableBuilder.setMenuContributor(this::addContextMenu);

		// Opening from the table ignores the entries passed in and takes the same path as the Open
		// menu item.
		dataTableBuilder.setOpenHandler((List<EditorFileEntry> ent) -> openSelectedFiles());
		
		dataTableBuilder.addColumn("File", ColumnType.text, 200, r -> r.getName(), ImageProvider::getEditorFileImage);
		dataTableBuilder.addColumn("Type", ColumnType.text, 100, r -> r.getType());
		dataTableBuilder.addColumn("Last Updated At", ColumnType.datetime, 250, r-> r.getLastModifiedAt());

		table = new DataTableWidget<EditorFileEntry>(parent, dataTableBuilder);

	}

	private void addContextMenu(MenuBuilder contextMenuBuilder) {
		contextMenuBuilder.addItem("Open", () -> openSelectedFiles());
		contextMenuBuilder.addItem("Delete", () -> deleteSelectedFiles());
	}


	
	private void openSelectedFiles() {
		// An empty table list opens nothing.
		if(table.getItems().isEmpty()) {
			return;
		}
		
		// All absolute paths are handed to openLocalFilesDefault in a single call.
		Utils.openLocalFilesDefault(Dtils.mapValues(table.getItems(), e -> e.getFile().getAbsolutePath()));
	}

	private void createToolbar(Composite parent) {

		Toolbar toolbar = new Toolbar(parent);

		toolbar.addRefreshAction(this::onToolbarRefresh);

		toolbar.addSeparator();

		toolbar.addFilter(filter -> table.applyFilter(filter));

		toolbar.addSeparator();
		
		toolbar.addDeleteItem(() -> deleteSelectedFiles());
		
		toolbar.addSeparator();
		
		toolbar.addTextItem("ch_callers.gif", "Merge Files", "Merges the multiple editor files of same type to one", ActionsManager.INSTANCE::mergeEditorFiles);
		
	}

	private void deleteSelectedFiles() {
		// The list from table.getItems is what gets counted, confirmed and deleted.
		List<EditorFileEntry> selectedFiles = table.getItems();
		if(selectedFiles.isEmpty()) {
			Utils.logStatusError("No files are selected to delete!");
			return;
		}
		
		// The prompt shows the count; for example, three entries ask about 3 files. Declining
		// deletes nothing.
		if(!Utils.askQuestion("Delete Files?", "Are you sure you want to delete selected " + selectedFiles.size() + " files?")) {
			return;
		}
		
		// Each file is deleted quietly. reload then rescans the directory, so the table shows
		// whatever is left on disk.
		selectedFiles.forEach(f -> Dtils.deleteFileQuietly(f.getFile()));
		reload();
	}

	private void onToolbarRefresh() {
		reload();
	}

}
