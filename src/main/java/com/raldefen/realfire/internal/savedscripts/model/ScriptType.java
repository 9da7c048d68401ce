package com.raldefen.realfire.internal.savedscripts.model;

import com.raldefen.realfire.internal.common.widgets.EditorLanguage;

/**
 * Kinds of script the editors run. non_apex stands for text that may hold several statements of
 * the query and DML kinds, split before they run.
 */
public enum ScriptType {

	soql("SOQL"),
	sosl("SOSL"),
	apex("Apex"),
	insert("Insert"),
	update("Update"),
	delete("Delete"),
	undelete("Undelete"),
	purge("Purge"),
	rest("REST"),
	non_apex("Non Apex");

	private final String label;

	ScriptType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public EditorLanguage getCodeLanguage() {
		if (this == apex)
			return EditorLanguage.apex;
		return this == rest ? EditorLanguage.json : EditorLanguage.sfsql;
	}

	public boolean isApex() {
		return this == apex;
	}

	public boolean isSoql() {
		return this == soql;
	}

	public boolean isRest() {
		return this == rest;
	}

	public boolean isUpdate() {
		return this == update;
	}

	public boolean isDelete() {
		return this == delete;
	}

	public boolean isUndelete() {
		return this == undelete;
	}

	public boolean isPurge() {
		return this == purge;
	}

	public boolean isDml() {
		return this == insert || isUpdate() || isDelete() || isUndelete() || isPurge();
	}
}
