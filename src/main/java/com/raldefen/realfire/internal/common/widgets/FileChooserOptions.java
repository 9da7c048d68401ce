/*
 * Holds the settings that FilePathChooser reads to build and run its widgets. These are what may
 * be picked, whether the dialog opens or saves, an extension to add to paths, preset menu entries,
 * a default path, single- or multi-line input and variables offered for insertion. The defaults
 * are file selection in open mode. Each setter returns this so calls chain, and the two list
 * getters return the live lists, so adding to them changes these options; the chooser builds its
 * menu from them once, in its constructor.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.dataloader.common.model.RunVar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class FileChooserOptions {

	private PathTarget selectionMode = PathTarget.file;
	private OpenSaveMode dialogMode = OpenSaveMode.open;
	private String extension;
	/**
	 * Each pair is a menu label on the left and, on the right, the path that is set when the entry
	 * is picked.
	 */
	private List<Pair<String, String>> extensionFilters = new ArrayList<>();
	private String defaultPath;
	private boolean multiLine;
	private List<RunVar> variables = new ArrayList<>();

	public PathTarget getSelectionMode() {
		return selectionMode;
	}

	public FileChooserOptions setSelectionMode(PathTarget fileSelectMode) {
		this.selectionMode = fileSelectMode;
		return this;
	}

	public OpenSaveMode getDialogMode() {
		return dialogMode;
	}

	public FileChooserOptions setDialogMode(OpenSaveMode dialogMode) {
		this.dialogMode = dialogMode;
		return this;
	}

	public FileChooserOptions withOpenMode() {
		return setDialogMode(OpenSaveMode.open);
	}

	public String getExtension() {
		return extension;
	}

	public FileChooserOptions setExtension(String extension) {
		this.extension = extension;
		return this;
	}

	public List<Pair<String, String>> getExtensionFilters() {
		return extensionFilters;
	}

	public FileChooserOptions setExtensionFilters(List<Pair<String, String>> extensionFilters) {
		this.extensionFilters = extensionFilters;
		return this;
	}

	public String getDefaultPath() {
		return defaultPath;
	}

	public boolean isMultiLine() {
		return multiLine;
	}

	public FileChooserOptions setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
		return this;
	}

	public FileChooserOptions withFileMode() {
		return setSelectionMode(PathTarget.file);
	}

	public List<RunVar> getVariables() {
		return variables;
	}

}
