/*
 * Lists saved scripts from the shared SavedScriptManager in a filterable table, with a folder tree
 * on the left and, below, a code viewer that shows the selected script's text. Two filters combine
 * in matchesFilter: the type set through setScriptType, and the folder chosen in the tree.
 * refreshTable reads all scripts again through that filter and selects the first match. Toolbar
 * and context-menu actions change scripts through the manager. A Scripts_Updated subscription
 * refreshes the table on the UI thread, and dispose cancels it.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.TextMateViewer;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("all")
public class SavedScriptsView extends SubscribedComposite {

	/**
	 * Every read and every change of scripts goes through this manager instance.
	 */
	private SavedScriptManager manager = SavedScriptManager.instance;

	private DataTableWidget<SavedScript> table;
	private TextMateViewer editor;
	private Toolbar toolbar;

	/**
	 * Holds the Scripts_Updated subscription so that dispose can cancel it.
	 */
	private Subscriptions events = new Subscriptions();

	/**
	 * The type given at construction. Each update event applies it again through setScriptType.
	 */
	private ScriptType scriptType;

	/**
	 * Read by newScript, so that a new script is created in the folder selected in the tree.
	 */
	private FolderTreeView folderPanel;
	/**
	 * The folder chosen in the tree. It stays null until the tree reports a folder, and
	 * matchesFilter treats a blank value as all folders.
	 */
	private String folderFilter;
	/**
	 * The type that matchesFilter actually applies. Null lets every type through.
	 */
	private ScriptType typeFilter;

	public SavedScriptsView(Composite parent, ScriptType type, Consumer<SavedScript> handler) {
		super(parent, SWT.NONE);
		scriptType = type;

		// When locked, only the message is shown. The table, editor and subscription are never
		// created.
		if (LicenseFeatures.INSTANCE.isFree()) {
			new MessagePanel(this, "Saved Scripts feature is available in Essential+ editions");
			return;
		}

		// The outer split is vertical, with the table area above and the code viewer below.
		SashForm sash = new ResizableSplitPane(this, SWT.NONE);
		sash.setOrientation(SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		buildTable(sash);
		// Created after buildTable, so the sash's children are the table area first and the editor
		// second, which is the order setWeights follows.
		editor = new TextMateViewer(sash, true, false);
		// The table area and the editor split the height in a 255 to 123 ratio.
		sash.setWeights(new int[] { 255, 123 });
		// Runs only after the table exists, because refreshTable fills and selects in it.
		setScriptType(type);
		events.subscribe(EventType.Scripts_Updated, e -> refreshOnEvent());

	}

	private void buildTable(Composite parent) {
		ResizableSplitPane sash = new ResizableSplitPane(parent, SWT.HORIZONTAL);
		buildFolderPanel(sash);
		SubscribedPanel panel = new SubscribedPanel(sash);
		buildToolbar(panel);

		DataTableBuilder<SavedScript> builder = new DataTableBuilder<SavedScript>();
		builder.setName(getClass().getCanonicalName() + ".v1");
		builder.setMultiSelect(false);
		builder.setMenuContributor(this::addContextMenu);
		builder.setOpenHandler(scripts -> manager.editScript(scripts.get(0)));
		builder.setSelectionHandler(this::onSelectionChanged);
		builder.setTitle("Saved Scripts");
		builder.setFilterListener(text -> toolbar.setSearchText(text));
		// Copy to Editor is offered only when table.getItems() holds exactly one script.
		builder.setCopyMenu(m -> {
			if (table.getItems().size() == 1)
				m.addItem("Copy to Editor", () -> ExecutionUtils.openScriptInEditor(null, table.getFirstItem().getType(),
						table.getFirstItem().getText()));
		});
		builder.addColumn("Name", ColumnType.text, 150, SavedScript::getName,
				s -> UIResources.getImage("icons2/ConcurrencyDiagram.png;icons2/ConcurrencyDiagram_dark.png"));
		builder.addColumn("Type", ColumnType.text, 75, s -> s.getType().getLabel());
		builder.addColumn("Connections", ColumnType.text, 150,
				s -> Dtils.toSpacedCsv(Dtils.initList(s.getConnections())));
		builder.addColumn("Folder", ColumnType.text, 150, s -> s.getFolder());
		builder.addColumn("Object", ColumnType.text, 150, SavedScript::getSobject);
		builder.addColumn("Text", ColumnType.text, 500, SavedScript::getText);
		table = new DataTableWidget<>(panel, builder);
		// Weights follow the order of the children: 20 for the folder tree and 80 for the table
		// panel.
		sash.applyWeights(20, 80);
	}

	private void buildFolderPanel(ResizableSplitPane parent) {
		folderPanel = new FolderTreeView(parent, this::setFolderFilter);
	}

	private void buildToolbar(Composite viz) {
		toolbar = new Toolbar(viz);
		// The toolbar's filter text goes to the table, and the table's own filter text comes back
		// through setFilterListener, which keeps the two in step.
		toolbar.onFilter(t -> table.applyFilter(t));

		toolbar.addSeparator();

		toolbar.addMenuButton("Execute In", "icons2/Execute.png;icons2/Execute_dark.png", m -> addExecuteMenu(m));

		toolbar.addSeparator();

		toolbar.addMenuItem("New", "icons2/createNewProject.png;icons2/createNewProject_dark.png",
				() -> newScript(), m -> {
					m.addItemWithImage("New", "icons2/createNewProject.png;icons2/createNewProject_dark.png",
							() -> newScript());
					m.addItemWithImage("New (Multiple)",
							"icons2/createNewProject.png;icons2/createNewProject_dark.png", () -> newMultiple());
				});
		toolbar.addButton("Edit", "Edit selected Saved Script", () -> editSelected());
		toolbar.addActionButton("Clone", "Duplicated selected Saved Scripts", () -> cloneSelected());
		toolbar.addDeleteItemWithText("Delete", "Delete selected Saved Scripts", () -> deleteSelected());
		toolbar.addMenuButton("Tools", null, m -> {
			m.addItem("Export Scripts", () -> exportScripts());
			m.addItem("Import Scripts", () -> importScripts());
		});

		toolbar.addSeparator();
		toolbar.build();
	}

	private void exportScripts() {
		// A blank result, including a cancelled dialog, exports nothing. Otherwise the manager
		// writes the file and a notice with file actions is shown.
		String outFile = Utils.chooseSaveFileWithExtension("realfire-savedscripts.json", "json");
		if (Dtils.isBlank(outFile))
			return;
		manager.exportTo(outFile);
		ActionsManager.INSTANCE.showFileActions(new File(outFile), "Saved Scripts Exported",
				"Saved Scripts have been exported to file at " + new File(outFile).getAbsolutePath());
	}

	private void importScripts() {
		ImportSavedScriptsDialog d = new ImportSavedScriptsDialog(Utils.getModalShell());
		var res = d.open();
		// A zero result shows all types. scriptType is unchanged, so the next update event
		// restores that type filter.
		if (Utils.isZero(res))
			setScriptType(null);
	}

	private void newMultiple() {
		new AddMultipleSavedScriptsDialog(Utils.getModalShell()).open();
	}

	private void deleteSelected() {
		if (!table.hasSelection()) {
			toolbar.showMessage("Please select one or more Saved Scripts and try again.");
			return;
		}
		if (!Utils.askQuestion("Deleted Saved Scripts?",
				"Are you sure you want to delete selected " + table.getItems().size() + " Saved Script?"))
			return;

		// Delete all selected Saved Scripts.
		for (var item : table.getItems()) {
			// After each removal, the selection moves to the first remaining script that passes
			// the current filter. If none passes, the selection and the editor are cleared. The
			// table is refreshed only once, after the loop.
			manager.removeScript(item.getId());
			SavedScript next = manager.getAllScripts().stream().filter(this::matchesFilter).findFirst().orElse(null);
			if (next != null) {
				table.onItemSelected(next);
				showScript(next);
			} else {
				table.resetSelection();
				showScript(null);
			}
		}
		table.refresh();
	}

	private void editSelected() {
		if (!table.hasSelection()) {
			toolbar.showMessage("Please select a Saved Script and try again.");
			return;
		}
		// Editing needs exactly one item. No selection and several items each get their own
		// message.
		if (table.getItems().size() != 1) {
			toolbar.showMessage("Please select one Saved Script and try again.");
			return;
		}
		manager.editScript(table.getFirstItem());
	}

	private void onSelectionChanged(List<SavedScript> list) {
		// The given list is ignored. The editor always shows the table's first item.
		showScript(table.getFirstItem());
	}

	private void showScript(SavedScript script) {
		// A null script clears the editor. Otherwise the script's type chooses the language the
		// text is shown in.
		if (script == null)
			editor.setText(null);
		else
			editor.setTextForLanguage(script.getType().getCodeLanguage(), script.getText());
	}

	@Override
	public void dispose() {
		// Stops update events from reaching this disposed view.
		events.unsubscribe();
		super.dispose();
	}

	private void addContextMenu(MenuBuilder m) {
		m.addItem("New", () -> newScript());
		m.addItem("New (Multiple)", () -> newMultiple());

		// Clone, Edit and Delete appear only when there is a first item, and Execute In only when
		// table.getItems() holds exactly one script. New, New (Multiple) and Move to Folder are
		// always offered.
		if (table.getFirstItem() != null) {
			m.addItem("Clone", () -> cloneSelected());
			m.addItem("Edit", () -> editSelected());
			m.addItem("Delete", () -> deleteSelected());
		}
		m.addContribution(new Separator());
		if (table.getItems().size() == 1) {
			var em = m.addMenuWithImage("Execute In", "icons2/Execute.png;icons2/Execute_dark.png");
			addExecuteMenu(em);

		}
		m.addSeparator();
		m.addItem("Move to Folder", () -> moveSelectedToFolder());
	}

	private void moveSelectedToFolder() {
		// Null means the prompt was cancelled. An empty entry becomes a null folder, taking the
		// scripts out of any folder.
		String folder = Utils.promptInput("Enter Folder", "Enter the folder name");
		if (folder == null)
			return;
		manager.moveToFolder(Dtils.nullIfEmpty(folder), table.getItems());
		table.refresh();
		// Publishing Scripts_Updated makes subscribed views, this one included, rebuild their
		// lists.
		EventService.INSTANCE.publish(EventType.Scripts_Updated);
	}

	private void addExecuteMenu(MenuBuilder m) {
		var script = table.getFirstItem();
		if (script == null)
			return;
		var scripts = table.getItems();
		// Lower-cased so connection names match ignoring case. An empty list offers every
		// connection. The chosen connection runs all items returned by table.getItems().
		List<String> cons = Utils.toLowerCaseList(script.getConnections());
		// Example: connections ["Prod"] become ["prod"], so a connection named PROD is listed and
		// one named Dev is not. The entries follow the order that sortConnections returns.
		ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
			if (cons.isEmpty() || cons.contains(conn.getName().toLowerCase())) {
				m.addItem(conn.getName(), () -> ActionsManager.INSTANCE.runSavedScripts(conn, scripts));
			}
		});
	}

	private void cloneSelected() {
		if (!table.hasSelection()) {
			toolbar.showMessage("Please select a Saved Script and try again.");
			return;
		}
		// Each item is copied through the manager. Unlike moveSelectedToFolder, this method
		// neither refreshes the table nor publishes an event itself.
		table.getItems().forEach(script -> manager.copyScript(script));
	}

	private SavedScript newScript() {
		// The root's "" path becomes a null folder in createScriptWithText.
		return manager.createScript(null, folderPanel.getSelectedFolder());
	}

	/**
	 * A null type shows scripts of every type.
	 */
	private void setScriptType(ScriptType type) {
		typeFilter = type;
		refreshTable();
	}

	private void refreshTable() {
		// Starts from the manager's full list every time, so the type and folder filters always
		// apply together. The first match is selected, or null when nothing matches.
		List<SavedScript> scripts = manager.getAllScripts().stream().filter(this::matchesFilter).collect(Collectors.toList());
		table.setItems(scripts);
		table.onItemSelected(Dtils.firstOrNull(scripts));
	}

	private void refreshOnEvent() {
		// Update events may arrive off the UI thread. The table may already be disposed by the
		// time this runs.
		Utils.runInUiThread(() -> {
			if (Utils.isDisposed2(table))
				return;
			// Calls setScriptType rather than refreshTable, so typeFilter is reset to scriptType
			// as well as the rows being reloaded.
			setScriptType(scriptType);
		});
	}

	@Override
	public boolean setFocus() {
		Utils.focusControl(table);
		return true;
	}

	/**
	 * The null path of the "<blank>" node maps to "<blank>", which matches scripts whose folder is
	 * blank.
	 */
	private void setFolderFilter(String folder) {
		folderFilter = Dtils.firstNotBlank(folder, "<blank>");
		refreshTable();
	}

	/**
	 * The folder must match exactly, ignoring case. Subfolders are not included, so "Work" does
	 * not show "Work/Sql". A blank filter or "all" shows every folder.
	 */
	private boolean matchesFilter(SavedScript script) {
		// The type is checked first, so a matching folder never lets in a script of another type.
		if (typeFilter != null && !script.getType().equals(typeFilter))
			return false;
		if (Dtils.isBlank(folderFilter) || Dtils.equalsIgnoreCase(folderFilter, "all"))
			return true;
		// Example: the filter "work" matches the folder "Work", while a script with a blank folder
		// matches only the "<blank>" filter.
		if (!Dtils.equalsIgnoreCase(Dtils.firstNotBlank(script.getFolder(), "<blank>"), folderFilter))
			return false;
		return true;
	}
}
