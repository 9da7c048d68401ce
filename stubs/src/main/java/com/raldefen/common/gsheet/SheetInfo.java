// Stand-in for the maker's Google Sheets library (com.raldefen.common.gsheet), written from its callers in this project.
// Google sign-in, Drive and Sheets are outside services this build does not reach: this plain stand-in lets the callers run and refuses every call to Google.
package com.raldefen.common.gsheet;

import java.util.ArrayList;
import java.util.List;

/** A spreadsheet (with its sheets) or one of its sheets. */
public class SheetInfo {
	private String sheetName;
	private List<SheetInfo> sheets = new ArrayList<>();

	public String getSheetName() {
		return sheetName;
	}

	public List<SheetInfo> getSheets() {
		return sheets;
	}
}
