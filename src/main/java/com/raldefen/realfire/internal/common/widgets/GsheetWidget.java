/*
 * Collects a Google Sheet url, an optional account choice, a spreadsheet title and a sheet tab
 * name. Choosing an account or editing the url passes the account name and the url to the title
 * and tab controls through setSource, and those controls do their own loading. The account field
 * drives these refreshes. isConnectionValid tests access by trying to open the sheet with that
 * account's credentials.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.dataaccounts.AccountRegistry;
import com.raldefen.realfire.internal.dataaccounts.SheetNameCombo;
import com.raldefen.realfire.internal.dataaccounts.SheetTitleText;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GsheetWidget extends SubscribedComposite {
	
	
	private TrimmedTextField 	urlText;
	private SheetTitleText 		spreadsheetTitle;
	private SheetNameCombo 		sheetName;
	private DataAccountCombo 	accountCombo;
	private DataAccount 		account;
	
	public GsheetWidget(Composite panel, boolean readOnly) {
		// Shows the account combo by default.
		this(panel, readOnly, true);
	}
	
	public GsheetWidget(Composite panel, boolean readOnly, boolean showAccount) {
		super(panel, SWT.NONE, 2);
		// Takes up the spare horizontal space in the parent's grid.
		setLayoutData(Utils.grabHorizontalGridData());
		
		// Without the combo, url changes have no effect until setAccount has supplied an account.
		if(showAccount) {
			new HelpLabel(this, "Google Account", "Google Account related to Google Sheet");
			accountCombo = new DataAccountCombo(this);
			// Refreshes from the account chosen in the combo.
			accountCombo.addModifyListener(Utils.createModifyListener(i -> {
				DataAccount selected = accountCombo.getDataAccount();
				// A lookup that returns null leaves the previous account and sources in place.
				if(selected != null) setAccount(selected);
			}));
		}
		
		new HelpLabel(this, "Url", "Url of the Google Sheet. "
				+ "For ex., https://docs.google.com/spreadsheets/d/1AbCdEfGhIjKlMnOpQrStUvWxYz0123456789abcdefg");
		urlText = new TrimmedTextField(this);
		// Every url edit passes the new url on to the title and tab controls.
		urlText.addModifyListener(Utils.createModifyListener(i -> refreshSheetName()));
		
		new HelpLabel(this, "Spreadsheet Title", "Google Sheet title. Automatically refreshed after entering the url.");
		spreadsheetTitle = new SheetTitleText(this, readOnly);
		
		new HelpLabel(this, "Sheet Name", "Name of the Google Sheet name if there are more than one tab. Otherwise, first tab will be used");
		sheetName = new SheetNameCombo(this, readOnly);
		
	}

	// reloads the current account so the title and sheet name follow the url
	private void refreshSheetName() {
		// Nothing loads until an account is known.
		if(account == null) return;
		// Looks the account up again by name in the registry and passes it to setAccount, which
		// hands the new url to both controls.
		setAccount(AccountRegistry.instance.findByName(account.getName()));
		
	}

	public void setSheetName(String name) {
		this.sheetName.setText(Dtils.emptyIfNull(name));
	}
	
	public void setSpreadsheetTitle(String title) {
		this.spreadsheetTitle.setText(Dtils.emptyIfNull(title));
	}
	

	public String getSheetName() {
		return Dtils.emptyIfNull(sheetName.getText());
	}
	
	public String getUrl() {
		return Dtils.emptyIfNull(urlText.getText());
	}


	public String getSpreadsheetTitle() {
		return Dtils.emptyIfNull(spreadsheetTitle.getText());
	}

	public DataAccount getAccount() {
		// Reads from the combo, not from the account field.
		return accountCombo.getDataAccount();
	}
	
	public void setAccount(DataAccount account) {
		this.account = account;
		// Both controls get the account name and the url as it stands at this moment.
		this.sheetName.setSource(account.getName(), urlText.getText());
		this.spreadsheetTitle.setSource(account.getName(), urlText.getText());
	}
	
	public boolean isConnectionValid() {
		// A blank url counts as valid without contacting the service.
		if(Dtils.isNotBlank(urlText.getText())) {
			Gsheet gsheet = null;
			try {
				GoogleCreds credentials = GoogleAuthService.instance.getCredentials(account.getName(), account.getId());
				// Opening the sheet is the test itself; any exception from getting the credentials
				// or opening the sheet makes the result false.
				gsheet = new Gsheet(credentials, urlText.getText(), null, false);
			}catch(Exception e) {
				return false;
			}finally {
				// Runs on both paths; gsheet is still null when construction failed.
				Dtils.closeQuietly(gsheet);
			}
		}
		return true;
	}

	public void setUrl(String url) {
		// A null url is stored as an empty string.
		this.urlText.setText(Dtils.emptyIfNull(url));
		
	}

}
