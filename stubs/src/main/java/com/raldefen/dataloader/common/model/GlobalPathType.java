// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.UILabelProvider;

/** Where a global path points: the local file system or Google Drive. */
public enum GlobalPathType implements UILabelProvider {
	file_system("File System"), google_drive("Google Drive");

	private final String label;

	GlobalPathType(String label) {
		this.label = label;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isFileSystem() {
		return this == file_system;
	}

	public boolean isGoogleDrive() {
		return this == google_drive;
	}
}
