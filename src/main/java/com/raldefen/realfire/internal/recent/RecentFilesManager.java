/*
 * Keeps the recent-files history as a singleton list, newest first. It is loaded from the
 * workspace, with blank paths dropped, paths normalized and a folder flag set for each entry.
 * Every change goes through save, which writes the list back to the workspace and publishes
 * RecentFiles_Updated. addPath moves a path to the front and then caps the list, first at the
 * preference count and then at the license item limit.
 */
package com.raldefen.realfire.internal.recent;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecentFilesManager {

	/**
	 * Created eagerly, so the constructor reads the workspace's recent files when the class loads.
	 */
	public static RecentFilesManager INSTANCE = new RecentFilesManager();

	private WorkspaceManager workspace = WorkspaceManager.instance;

	private EventService eventBus = EventService.INSTANCE;

	private List<RecentFileItem> files = new ArrayList<>();

	private RecentFilesManager() {
		// The folder flag is read from disk before the path is normalized; entries with a blank
		// path never reach the list.
		files = Utils.nonNullList(workspace.getRecentFiles()).stream().filter(f -> StringUtils.isNotBlank(f.getFile()))
				.map(f -> {
					f.setFolder(isDirectory2(f));
					f.setFile(Dtils.normalizeFilePath(f.getFile()));
					return f;
				}).collect(Collectors.toList());

		this.trimFiles();
	}

	// Limit the list to the number of recent files allowed by the license
	private void trimFiles() {
		// With no license loaded the list is left untouched.
		if (LicenseService.INSTANCE.loadLicense() == null)
			return;

		int limit = LicenseFeatures.INSTANCE.getItemLimit();

		// The empty check matters because partitioning an empty list gives no pages, so get(0)
		// would fail. For example, with a limit of 5 and 8 files the pages are 5 and 3 long, and
		// only the first 5 files are kept.
		if (limit == 0 || files.isEmpty()) {
			files.clear();
		} else {
			files = Lists.partition(files, limit).get(0);
		}
	}

	/**
	 * Any Throwable raised while checking the disk counts as "not a folder".
	 */
	private boolean isDirectory2(RecentFileItem f) {
		try {
			return new File(f.getFile()).isDirectory();
		} catch (Throwable ex) {
			return false;
		}
	}

	public void openPath(String file) {
		if (StringUtils.isBlank(file))
			return;

		File f = new File(file);
		// A missing path asks whether to drop it from history and then returns either way without
		// opening anything.
		if (!f.exists()) {
			boolean remove = Utils.askQuestion("File not found", "File " + file + " not found. Remove from history?");
			if (remove) {
				removeFile(file);
			}
			return;
		}

		if (f.isDirectory()) {
			Utils.openPath(file);
		} else {
			Utils.openLocalFile(file);
		}
	}

	public void clear() {
		this.files.clear();
		this.save();
	}

	public void removeFile(String file) {
		this.removeByPath(file);
		this.save();
	}

	private void removeByPath(String file) {
		// The match relies on RecentFileItem equality with an item built from the path alone, and
		// it removes only the first match. The path is not normalized here, so callers must pass
		// the stored form.
		int index = files.indexOf(new RecentFileItem(file));
		if (index >= 0) {
			files.remove(index);
		}
	}

	private void save() {
		this.workspace.saveRecentFiles(files);
		eventBus.publish(EventType.RecentFiles_Updated);
	}

	public void addUri(URI f) {
		addFile(Utils.toFile2(f));
	}

	public void addFile(File f) {
		addPath(f.toString());
	}

	public void addPath(String path) {
		if (StringUtils.isBlank(path))
			return;

		// Normalizing before removal lets a re-added path find and replace its earlier entry.
		path = Dtils.normalizeFilePath(path);

		// Remove the item if already exist
		this.removeFile(path);

		// Insert added file to top of the list
		RecentFileItem item = new RecentFileItem(path);

		item.setFolder(this.isDirectory2(item));

		files.add(0, item);

		// Trim the files to max Recent files
		if (files.size() > Preferences.getRecentFilesCount()) {
			files = files.subList(0, Preferences.getRecentFilesCount());
		}

		this.trimFiles();
		this.save();
	}

	public List<String> getFilePaths() {
		return files.stream().map(s -> s.getFile()).collect(Collectors.toList());
	}

	public List<RecentFileItem> getItems() {
		// Returns the internal list itself, so callers see later changes.
		return this.files;
	}

	public void addPaths(List<String> files) {
		// Each path goes through addPath, so the last one ends up first and every addition saves.
		for (String f : files) {
			addPath(f);
		}
	}

	public void cleanup() {
		if (!Utils.askQuestion("Cleanup Recent files?", "Each of recent files will be checked if it exist. "
				+ "Files which are not found will be removed from the recent files list." + "\n\n"
				+ "Do you wish to go ahead and cleanup Recent files?"))
			return;

		for (RecentFileItem item : Dtils.listOf(this.getItems())) {
			// Entries with a blank path or one not found on disk are removed; the list is saved
			// once after the loop.
			if (StringUtils.isBlank(item.getFile()) || !new File(item.getFile()).exists())
				this.removeByPath(item.getFile());
		}
		this.save();
	}

	public List<RecentFileItem> getFirstPage() {
		// Takes at most the first 100 items; an empty history gives no pages, and nonNullList then
		// returns an empty list.
		List<List<RecentFileItem>> pages = Lists.partition(this.getItems(), 100);

		return Utils.nonNullList(Dtils.firstOrNull(pages));
	}
}
