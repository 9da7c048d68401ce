/*
 * Pairs a script's name with its ScriptType; both are fixed at construction and exposed only
 * through getters.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.savedscripts.model.ScriptType;

public class ScriptEntry {

	private String scriptName;
	private ScriptType scriptType;

	public ScriptEntry(String name, ScriptType type) {
		this.scriptName = name;
		this.scriptType = type;
	}

	public String getScriptName() {
		return scriptName;
	}

	public ScriptType getScriptType() {
		return scriptType;
	}

}
