/*
 * Names the three places an export can go, a file, the clipboard or a Google Sheet, with one
 * identity test for each constant.
 */
package com.raldefen.realfire.internal.export;

public enum ExportDestination {
	file, clipboard, gsheet;
	
	public boolean isClipboard() {
		if (this == ExportDestination.clipboard) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isGsheet() {
		if (this == ExportDestination.gsheet) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isFile() {
		if (this == ExportDestination.file) {
			return true;
		} else {
			return false;
		}
	}
}
