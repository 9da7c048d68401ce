/*
 * Holds a recent file or folder path with a folder flag; identity is the path alone.
 */
package com.raldefen.realfire.internal.recent.model;

import java.util.Objects;

/**
 * A file or folder in the recent files list. Equality uses only the path.
 */
public class RecentFileItem {

	private String file;
	private boolean folder;

	public RecentFileItem() {
	}

	public RecentFileItem(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public RecentFileItem setFile(String file) {
		this.file = file;
		return this;
	}

	public boolean isFolder() {
		return folder;
	}

	public RecentFileItem setFolder(boolean folder) {
		this.folder = folder;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		// The folder flag is ignored, so a file and a folder at the same path count as one entry,
		// and two items with null paths are equal.
		return o instanceof RecentFileItem && Objects.equals(file, ((RecentFileItem) o).file);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(file);
	}
}
