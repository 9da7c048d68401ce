package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;

import org.eclipse.swt.widgets.Composite;

/**
 * A GsheetWidget that names its choice as spreadsheet id, spreadsheet name and tab. A blank url
 * gives a blank id, which makes the export create a new spreadsheet.
 */
public class GsheetChooser extends GsheetWidget {

	public GsheetChooser(Composite parent, boolean editable) {
		super(parent, editable);
		// the first account lists the tabs of the spreadsheet entered
		DataAccount account = getAccount();
		if (account != null) {
			setAccount(account);
		}
	}

	/**
	 * The tab name offered until the user picks or types another.
	 */
	public void setDefaultName(String name) {
		setSheetName(name);
	}

	public String getSpreadsheetId() {
		return GsheetUtils.getSpreadsheetIdFromUrl(getUrl());
	}

	public String getSpreadsheetName() {
		return getSpreadsheetTitle();
	}

	public String getTabId() {
		return getSheetName();
	}
}
