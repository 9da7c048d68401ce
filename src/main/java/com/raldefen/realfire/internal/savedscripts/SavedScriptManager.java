/*
 * Keeps the saved scripts in memory, loaded from the workspace JSON by the shared instance, and
 * writes the whole list back after each change. Each public method that changes scripts ends in
 * saveAndNotify, which saves and then publishes Scripts_Updated so that views such as the folder
 * tree rebuild. Reads filter the list by connection, type, sobject or name, and buildFolderTree
 * derives the folder hierarchy from each script's folder. Adding reapplies the license item limit,
 * and import merges another scripts file by name.
 */
package com.raldefen.realfire.internal.savedscripts;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.savedscripts.model.SavedScriptImportType;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.savedscripts.model.ScriptsContent;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Manage Saved Scripts.
 */
@SuppressWarnings("all")
public class SavedScriptManager {

	public static final SavedScriptManager instance = new SavedScriptManager();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private EventService eventBus = EventService.INSTANCE;

	private ScriptsContent content;

	private FolderNode folderRoot = new FolderNode(null, "All");

	/** Loads Saved Scripts from the JSON file in workspace. */
	public SavedScriptManager() {
		content = workspace.readJsonOrNew(workspace.getSavedScriptsPath(), ScriptsContent.class);
		// Fall back to empty content if nothing could be loaded.
		if (content == null)
			content = new ScriptsContent();
		// Sorting before the limit means the scripts kept are the first ones by name.
		sortByName();
		// Trim the saved scripts to the licensed limit.
		applyLicenseLimit();
	}

	private void applyLicenseLimit() {
		// Do not limit if no license has been applied.
		if (LicenseService.INSTANCE.loadLicense() == null)
			return;
		var max = LicenseFeatures.INSTANCE.getItemLimit();

		// max counts items: with 7 scripts and a max of 5, partition gives groups of 5 and 2 and
		// the first 5 stay; a max of 0, or an empty list, clears the list.
		if (max != 0 && !content.getItems().isEmpty()) {
			// Keep first set of records based on max allowed limit.
			var items = Lists.partition(content.getItems(), max);
			content.setItems(items.get(0));
		} else {
			content.getItems().clear();
		}
	}

	/** List Saved Scripts connection. */
	public List<SavedScript> listForConnection(SalesforceConnection con) {
		// The result is a new list sorted by name, and scripts with no connections appear for
		// every connection.
		return content.getItems().stream()
				.filter(s -> matchesConnection(s, con))
				.sorted(TypeUtils.compare(SavedScript::getName))
				.collect(Collectors.toList());
	}

	private boolean matchesConnection(SavedScript s, SalesforceConnection con) {
		// Show for all connections unless restricted for a selected connection.
		if (s.getConnections().isEmpty())
			return true;
		return Dtils.containsIgnoreCase(s.getConnections(), con.getName());
	}

	public List<SavedScript> getAllScripts() {
		return content.getItems();
	}

	public List<SavedScript> getScriptsOfType(ScriptType type) {
		return content.getItems().stream()
				.filter(s -> s.getType() == type)
				.collect(Collectors.toList());
	}

	private void sortByName() {
		Comparator<SavedScript> compare = (p1, p2) -> Dtils.compareStringsIgnoreCase(p1.getName(), p2.getName());
		content.getItems().sort(compare);
	}

	public SavedScriptManager removeScript(String id) {
		// The lookup uses indexOf on a SavedScript carrying only the id, so the match rests on
		// SavedScript's equals; an unknown id changes nothing and saves nothing.
		var idx = getAllScripts().indexOf(new SavedScript().setId(id));
		if (idx >= 0) {
			getAllScripts().remove(idx);
			saveAndNotify();
		}
		return this;
	}

	public SavedScriptManager addScript(SavedScript script) {
		// Add a Saved Script at start to be on top.
		getAllScripts().add(0, script);
		// Inserting at 0 before limiting keeps the new script: with a max of 3 and [A,B,C], adding
		// D gives [D,A,B,C], and C is dropped before saving.
		applyLicenseLimit();
		saveAndNotify();
		return this;
	}

	private void saveAndNotify() {
		save();
		eventBus.publish(EventType.Scripts_Updated);
	}

	public void save() {
		workspace.writeJson(workspace.getSavedScriptsPath(), content);
	}

	public SavedScript createScript(SalesforceConnection con, String folder) {
		return createScriptWithText(con, folder, null);
	}

	public SavedScript createScriptWithText(SalesforceConnection con, String folder, String text) {
		LicenseFeatures.INSTANCE.requireEssentialPlus("Saved Scripts");
		SavedScript reused = new SavedScript();
		// A blank folder is stored as null, which the folder tree files under "<blank>".
		reused.setFolder(Dtils.isBlank(folder) ? null : folder);
		if (text != null)
			reused.setText(text);
		if (con != null)
			reused.setConnections(Dtils.listOf(con.getName()));
		SavedScriptEditorDialog dialog = new SavedScriptEditorDialog(Utils.getModalShell(), reused, true);
		// A zero return from open counts as confirmation; any other result discards the new script
		// and returns null.
		if (Utils.isZero(dialog.open())) {
			addScript(dialog.getScript());
			return dialog.getScript();
		}
		return null;
	}

	public SavedScript copyScript(SavedScript script) {
		LicenseFeatures.INSTANCE.requireEssentialPlus("Saved Scripts");
		// Only name, text, connections and sobject are set here, and the connections go into a new
		// list, so later edits to the copy's list leave the original's list alone.
		SavedScript cloned = new SavedScript()
				.setName(script.getName() + " Copy")
				.setText(script.getText())
				.setConnections(Lists.newArrayList(script.getConnections()))
				.setSobject(script.getSobject());
		addScript(cloned);
		return cloned;
	}

	public void editScript(SavedScript script) {
		SavedScriptEditorDialog d = new SavedScriptEditorDialog(Utils.getModalShell(), script, false);
		if (Utils.isZero(d.open()))
			saveAndNotify();
	}

	/** Replace old connection names with new name in all Saved Scripts. */
	public void renameConnection(String oldName, String newName) {
		// Names equal to oldName ignoring case are replaced, and the file is saved and the event
		// published even when no script used the old name.
		content.getItems().forEach(script -> script.setConnections(
				Dtils.map(script.getConnections(), n -> n.equalsIgnoreCase(oldName) ? newName : n)));
		saveAndNotify();
	}

	public List<SavedScript> listForSobject(SalesforceConnection connection, String sobjectName) {
		return listForConnection(connection).stream()
				.filter(s -> {
					// A script with no sobject never matches, and sobjectName must not be null
					// because it is the receiver of equalsIgnoreCase.
					return sobjectName.equalsIgnoreCase(s.getSobject());
				})
				.collect(Collectors.toList());
	}

	public SavedScript findScript(SalesforceConnection connection, String sobjectName, String scriptName) {
		return listForConnection(connection).stream()
				.filter(sc -> sobjectName.equalsIgnoreCase(sc.getSobject())
						&& sc.getName().equalsIgnoreCase(scriptName))
				.findFirst().orElse(null);
	}

	public FolderNode buildFolderTree() {
		// The same root is emptied and reused, so callers holding it from getFolderTree see the
		// rebuilt tree. Scripts with folders "Ops/Daily", "ops" and none give the root the
		// children "Ops" (holding "Daily") and "<blank>".
		folderRoot.children.clear();
		getAllScripts().forEach(script -> folderRoot.addPath(script.getFolder()));
		folderRoot.sortChildren();
		return folderRoot;
	}

	public FolderNode getFolderTree() {
		return folderRoot;
	}

	/** Copies the Saved Scripts JSON file of the workspace to the given file. */
	public void exportTo(String file) {
		Dtils.copyFile(workspace.getSavedScriptsPath(), file);
	}

	private SavedScript findScriptByName(String name) {
		return content.getItems().stream()
				.filter(s -> Dtils.equalsIgnoreCase(s.getName(), name))
				.findAny().orElse(null);
	}

	/**
	 * Scripts with a blank name or text are skipped. An existing name, matched ignoring case, is
	 * added again for addDuplicate, updated in place and saved for overwrite, and skipped for any
	 * other type. Each addScript saves, publishes and reapplies the license limit, so the count is of
	 * scripts processed, not scripts kept. A count of zero throws ValEx.
	 */
	public String importFrom(String file, SavedScriptImportType importType) {
		ScriptsContent importContent = JsonMapper.INSTANCE
				.toObject(new File(file), ScriptsContent.class);
		AtomicInteger imported = new AtomicInteger();
		importContent.getItems().forEach(script -> {
			if (Dtils.isBlank(script.getName()) || Dtils.isBlank(script.getText()))
				return;
			// findScriptByName searches the live list, so a name repeated within the import file
			// finds the copy added earlier in the same run.
			SavedScript exist = findScriptByName(script.getName());
			if (exist != null) {
				if (importType == SavedScriptImportType.addDuplicate) {
					addScript(script);
					imported.incrementAndGet();
				} else if (importType == SavedScriptImportType.overwrite) {
					// Overwrite keeps the existing script's name and id and changes only its text,
					// connections and folder.
					exist.setText(script.getText());
					exist.setConnections(script.getConnections());
					exist.setFolder(script.getFolder());
					saveAndNotify();
					imported.incrementAndGet();
				}
			} else {
				addScript(script);
				imported.incrementAndGet();
			}
		});
		if (imported.get() == 0)
			throw new ValEx("Could not import any scripts from given import file or all are ignored due to name match. Please check if file has valid scripts and its format is correct");
		return "Imported " + imported.get() + " scripts";
	}

	public List<String> getFolderNames() {
		var folders = content.getItems().stream()
				.filter(s -> Dtils.isNotBlank(s.getFolder()))
				.map(s -> s.getFolder())
				.collect(Collectors.toList());
		// Blank folders are left out, and names that differ only in case collapse to one.
		return Dtils.dedupeAndSortIgnoreCase(folders);
	}

	public void moveToFolder(String folder, List<SavedScript> scripts) {
		// The folder is set as given, so a null folder puts the scripts under "<blank>" in the
		// tree, and one save follows however many scripts move.
		scripts.forEach(s -> s.setFolder(folder));
		saveAndNotify();
	}
}
