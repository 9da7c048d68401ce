// Stand-in for the maker's Google Drive library (com.raldefen.common.gdrive), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gdrive;

/** A Drive file or folder. */
public class GdriveFile {
	private String name;

	public String getName() {
		return name;
	}
}
