// Stand-in for the maker's Google Sheets library (com.raldefen.common.gsheet), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gsheet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.raldefen.common.gapi.GauthService;
import com.raldefen.common.gapi.GoogleCreds;

/** Spreadsheet urls and calls on whole spreadsheets. */
public class GsheetUtils {
	private static final Pattern ID = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)");

	/** Creates a spreadsheet and returns its id. */
	public static String createGsheet(GoogleCreds creds, String title) {
		throw GauthService.notAvailable("Google Sheets");
	}

	/** The id in a spreadsheet url such as https://docs.google.com/spreadsheets/d/ID/edit; a bare id is kept. */
	public static String getSpreadsheetIdFromUrl(String url) {
		Matcher m = ID.matcher(url == null ? "" : url);
		return m.find() ? m.group(1) : url;
	}

	/** A client of the Sheets API for the account. */
	public static GoogleCreds getSheetsApi(GoogleCreds creds) {
		throw GauthService.notAvailable("Google Sheets");
	}

	public static SheetInfo getSpreadsheetInfo(GoogleCreds sheetsApi, String spreadsheetId) {
		throw GauthService.notAvailable("Google Sheets");
	}
}
