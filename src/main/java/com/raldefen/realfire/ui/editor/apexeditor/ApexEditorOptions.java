package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Options of the Apex editor, stored as JSON in the preferences.
 */
public class ApexEditorOptions implements JsonSerializable {

	public static final ApexEditorOptions DEFAULT = new ApexEditorOptions();

	private boolean skipVariables;

	public boolean isSkipVariables() {
		return skipVariables;
	}

	public ApexEditorOptions setSkipVariables(boolean skipVariables) {
		this.skipVariables = skipVariables;
		return this;
	}
}
