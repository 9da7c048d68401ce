/*
 * Holds one saved script as a bean whose setters return the same object, so calls can be chained.
 * Identity rests on a generated id, while sorting goes by name ignoring case, so two scripts can
 * sort side by side yet stay unequal. The type is not stored but worked out from the text on every
 * call.
 */
package com.raldefen.realfire.internal.savedscripts.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A script saved by the user. Equality uses only the id. The type is detected from the text, and
 * an empty connection list makes the script available to every connection.
 */
public class SavedScript implements Comparable<SavedScript> {

	/**
	 * Each new instance gets a fresh id; setId replaces it when an existing script is rebuilt.
	 */
	private String id = Utils.newUuid();
	private String name;
	private String text;
	private String folder;
	private String sobject;
	private List<String> connections = new ArrayList<>();

	public String getId() {
		return id;
	}

	public SavedScript setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public SavedScript setName(String name) {
		this.name = name;
		return this;
	}

	public String getText() {
		return text;
	}

	public SavedScript setText(String text) {
		this.text = text;
		return this;
	}

	public ScriptType getType() {
		// Blank text gives apex without asking the executor, so the executor is only consulted for
		// real text.
		return Dtils.isBlank(text) ? ScriptType.apex : ScriptExecutor.instance.detectType(text);
	}

	public String getFolder() {
		return folder;
	}

	public SavedScript setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	public SavedScript setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public List<String> getConnections() {
		// Rebuilds the list when the field is null, so callers always get a list they can add to.
		if (connections == null)
			connections = new ArrayList<>();
		return connections;
	}

	public SavedScript setConnections(List<String> connections) {
		// Copies the given list, so later changes to the caller's list do not reach this script.
		this.connections = new ArrayList<>(Utils.nonNullList(connections));
		return this;
	}

	@Override
	public int compareTo(SavedScript o) {
		return Dtils.compareStringsIgnoreCase(name, o.name);
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts, so two scripts with the same name and text but different ids are
		// unequal.
		return o instanceof SavedScript && Objects.equals(id, ((SavedScript) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
