package com.raldefen.realfire.internal.savedscripts.model;

/** What an import does with a script whose name is already saved. */
public enum SavedScriptImportType {
	ignore, overwrite, addDuplicate
}
