/*
 * SWT combo listing the sheet names of one spreadsheet, loaded with a named data account's stored
 * Google credentials. setSource stores the account and URL and starts a reload in a progress task,
 * which looks up the account, reads the spreadsheet's sheets and posts the names back to the UI
 * thread, keeping whatever text was in the field before.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.common.gsheet.SheetInfo;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class SheetNameCombo extends Combo {

	private String accountName;
	private String spreadsheetUrl;
	private boolean readOnly;
	
	public SheetNameCombo(Composite parent, boolean readOnly) {
		super(parent, readOnly ? SWT.BORDER : SWT.NONE | SWT.BORDER);
		this.readOnly = readOnly;
		
		GridData gd = new GridData();
		gd.widthHint = 200;
		
		setLayoutData(gd);
	}
	
	public void setSource(String accountName, String spreadsheetUrl) {
		this.accountName = accountName;
		this.spreadsheetUrl = spreadsheetUrl;
		
		refreshSheetNames();
	}
	
	private void refreshSheetNames() {
		String initText = getText();
		// Without both inputs nothing can be loaded; an editable combo keeps only its current text
		// as the single item, while a read-only one is left unchanged.
		if (Dtils.isBlank(spreadsheetUrl) || Dtils.isBlank(accountName)) {
			if (!readOnly) {
				setItems(new String[] {initText});
				setText(initText);
			}
			return;
		} 
		
		// Placeholder item during the load; the previous text is set back so the placeholder does
		// not replace it.
		setItems(new String[] {"Refreshing..."});
		setText(initText);
		
		UiHelper.runWithProgress("Refreshing Google Sheet Names...", (mon) -> {
			DataAccount dacc = DataAccountRepository.instance.findByName(accountName);
			// An unknown account name leaves the placeholder as the only item.
			if (dacc == null) {
				return;
			}
			
			try {
				GoogleCreds creds = GoogleAuthService.instance.loadCredentials(dacc.getName(), dacc.getId());
				List<String> sheetNames = Dtils.map(GsheetUtils.getSpreadsheetInfo(GsheetUtils.getSheetsApi(creds),
						GsheetUtils.getSpreadsheetIdFromUrl(spreadsheetUrl)).getSheets(), SheetInfo::getSheetName);
			
				UiHelper.runInUiThread(() -> {
					setItems(UiHelper.toStringArray(sheetNames));
					setText(initText);
				});
			} catch(Exception ex) {
				// On failure the list is emptied on the UI thread and the exception rethrown to
				// the progress runner.
				UiHelper.runInUiThread(() -> {
					setItems(new String[0]);
					setText(initText);
				});
				
				throw ex;
			}
		});
	}

	/**
	 * SWT rejects subclasses of Combo unless checkSubclass is overridden; the empty body lifts
	 * that check.
	 */
	@Override
	protected void checkSubclass() {
		// Allow subclassing...
	}
}
