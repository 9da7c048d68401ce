/*
 * Singleton that stores the paths of files open in editors and reads them back, and lists the
 * editor files in the workspace files directory. saveOpenedFiles writes the "editors.openedFiles"
 * preference as a spaced CSV, and loadOpenedFiles reads that same key back. listEditorFiles scans
 * the directory and turns each matching file into an entry through toEditorFileEntry.
 */
package com.raldefen.realfire.internal.editorfiles;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EditorFilesService {
	
	public static EditorFilesService instance = new EditorFilesService();
	
	private EditorFilesService() {
		
	}
	
	/**
	 * getEditor(false) returns only editors that already exist, so editors that were never
	 * restored drop out, as do editors that are not FileProviders and those with no file. A file
	 * open in two editors is saved once.
	 */
	public void saveOpenedFiles() {
		
		// save opened files only
		Preferences.setString("editors.openedFiles", Dtils.toSpacedCsv(Utils.getEditorReferences().stream()
				.filter(ref -> ref.getEditor(false) instanceof FileProvider)
				.map(ref -> ((FileProvider)ref.getEditor(false)).getFile())
				.filter(file -> file != null)
				.map(file -> file.getAbsolutePath())
				.distinct()
				.collect(Collectors.toList())
				));
		
	}
	
	/**
	 * A missing preference reads as an empty string. When the parse gives no value, a new empty
	 * list is returned instead.
	 */
	public List<String> loadOpenedFiles() {
		
		return Dtils.tryOf(
				() -> Dtils.fromCsv(Preferences.getString("editors.openedFiles", "")))
				.orElse(new ArrayList<>());
		
	}
	
	public List<EditorFileEntry> listEditorFiles() {
		// Only names ending in .sql, .sfsql or .apex pass the filter. For example, q.sfsql does
		// not end with ".sql", so it matches only the .sfsql test.
		return Dtils.listFiles(new File(WorkspaceManager.instance.getFilesDir()))
			.stream()
			.filter(f -> f.getName().endsWith(".sql") 
					|| f.getName().endsWith(".sfsql")
					|| f.getName().endsWith(".apex"))
			.map(f -> toEditorFileEntry(f))
			.collect(Collectors.toList());
	}

	private EditorFileEntry toEditorFileEntry(File f) {
		
		// The type stays null if the name has none of the three endings. For example, notes.apex
		// becomes Apex and x.sql becomes Metadata DB.
		String type = null;
		
		if (f.getName().endsWith(".apex")) {
			type = "Apex";
		} else if (f.getName().endsWith(".sfsql")) {
			type = "Query";
		} else if (f.getName().endsWith(".sql")) {
			type = "Metadata DB";
		}
		
		return new EditorFileEntry()
				.setName(f.getName())
				.setType(type)
				.setLastModifiedAt(TypeUtils.toDateTime(f.lastModified()))
				.setFile(f);
		
	}
}
