// Stand-in for the maker's Google Sheets library (com.raldefen.common.gsheet), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gsheet;

import java.util.List;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;

/** A sheet of a Google spreadsheet opened for reading. */
public class Gsheet implements AutoCloseable {
	private String spreadsheetTitle;
	private List<Field> fields;

	public Gsheet(GoogleCreds creds, String spreadsheetUrl, String sheetName, boolean create) {
		throw GauthService.notAvailable("Google Sheets");
	}

	public String getSpreadsheetTitle() {
		return spreadsheetTitle;
	}

	/** The header row of the sheet. */
	public List<Field> getFields() {
		return fields;
	}

	@Override
	public void close() {
		fields = null;
	}
}
