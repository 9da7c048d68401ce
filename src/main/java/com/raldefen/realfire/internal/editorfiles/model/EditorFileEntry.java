/*
 * Holds the name, type, modification time and file of one editor file, with chaining setters; the
 * three checks classify it by the end of its name, are case-sensitive and give false for a null
 * name.
 */
package com.raldefen.realfire.internal.editorfiles.model;

import java.io.File;
import java.time.ZonedDateTime;

/**
 * One editor file of the workspace files folder.
 */
public class EditorFileEntry {

	private String name;
	private String type;
	private ZonedDateTime lastModifiedAt;
	private File file;

	public String getName() {
		return name;
	}

	public EditorFileEntry setName(String name) {
		this.name = name;
		return this;
	}

	public String getType() {
		return type;
	}

	public EditorFileEntry setType(String type) {
		this.type = type;
		return this;
	}

	public ZonedDateTime getLastModifiedAt() {
		return lastModifiedAt;
	}

	public EditorFileEntry setLastModifiedAt(ZonedDateTime lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
		return this;
	}

	public File getFile() {
		return file;
	}

	public EditorFileEntry setFile(File file) {
		this.file = file;
		return this;
	}

	public boolean isApex() {
		return name != null && name.endsWith(".apex");
	}

	public boolean isSfsql() {
		return name != null && name.endsWith(".sfsql");
	}

	/**
	 * The dot matters: report.sfsql ends with sql but not with .sql, so it counts as sfsql and not
	 * as sql.
	 */
	public boolean isSql() {
		return name != null && name.endsWith(".sql");
	}
}
