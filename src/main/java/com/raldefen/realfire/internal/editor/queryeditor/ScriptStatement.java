package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.savedscripts.model.ScriptType;

/**
 * One statement of a script with the type it was detected as.
 */
public class ScriptStatement {

	private final String script;
	private final ScriptType type;

	public ScriptStatement(String script, ScriptType type) {
		this.script = script;
		this.type = type;
	}

	public String getScript() {
		return script;
	}

	public ScriptType getType() {
		return type;
	}
}
