// Stand-in for the maker's Google Sheets library (com.raldefen.common.gsheet), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gsheet;

import java.util.List;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;

/** Writes records as rows of a sheet (tab) of a Google spreadsheet. */
public class GsheetStreamWriter {
	private final String spreadsheetId;

	public GsheetStreamWriter(GoogleCreds creds, String spreadsheetId, String sheetName, List<Field> columns, boolean clear) {
		throw GauthService.notAvailable("Google Sheets");
	}

	public void write(Record record) {
		throw GauthService.notAvailable("Google Sheets");
	}

	public void close() {
		throw GauthService.notAvailable("Google Sheets");
	}

	public String getUrl() {
		return "https://docs.google.com/spreadsheets/d/" + spreadsheetId;
	}
}
