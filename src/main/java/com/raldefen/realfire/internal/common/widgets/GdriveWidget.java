/*
 * Lets the user pick an account and enter a Google Drive url, then looks up the folder's name in a
 * background job and shows it in a read-only title field. Changing either the account or the url
 * starts a new lookup. A counter tags each lookup so that a slower, older answer cannot overwrite
 * a newer one. The folder that was found is kept in a field, while the getters read the account
 * and url straight from the controls.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gapi.GoogleCreds;
import com.raldefen.common.gdrive.Gdrive;
import com.raldefen.common.gdrive.GdriveFile;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.widgets.model.GdriveWidgetOptions;
import com.raldefen.realfire.internal.dataaccounts.GoogleAuthService;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GdriveWidget extends SubscribedComposite {
	
	private TrimmedTextField urlText;
	private TrimmedTextField titleText;
	private DataAccountCombo accountCombo;
	private DataAccount account;
	private GdriveFile folder;
	/**
	 * Generation number of the latest lookup. A job's result is applied only while the number it
	 * captured still equals this field.
	 */
	private int titleRequest;
	

	public GdriveWidget(Composite panel, GdriveWidgetOptions options) {
		super(panel, SWT.NONE, 2);
		
		new HelpLabel(this, "Account", "Google Account which has access to specified Google Drive");
		accountCombo = new DataAccountCombo(this);
		accountCombo.addModifyListener(Utils.createModifyListener(i -> refreshAccount()));
		
		new HelpLabel(this, "Url", "Url of the Google Drive (whatever you see in the browser address bar). "
				+ "For ex., https://drive.google.com/drive/u/1/folders/1AbCdEfGhIjKlMnOpQrStUvWxYz01234 "
				+ "or https://drive.google.com/drive/u/1/my-drive");
		urlText = new TrimmedTextField(this);
		urlText.addModifyListener(Utils.createModifyListener(i -> refreshFolderTitle()));
		
		new HelpLabel(this, "Title", "Google Foler title. Automatically refreshed after entering the url.");
		titleText = new TrimmedTextField(this, SWT.READ_ONLY | SWT.BORDER);
		
		// Runs once during construction so the account field matches the combo's preselected
		// entry. The url is still empty at that point, so no job starts.
		refreshAccount();
		
	}

	private void refreshAccount() {
		account = accountCombo.getDataAccount();
		refreshFolderTitle();
	}

	private void refreshFolderTitle() {
		
		// Only the most recent lookup may update the title.
		int generation = ++titleRequest;
		
		// The generation has already been bumped, so with no account any pending job's result is
		// discarded and the title keeps its old text.
		if(account == null) return;
		String url = urlText.getText();
		
		// A blank url clears the title without starting a job.
		if(Dtils.isBlank(url)) {
			titleText.setText("");
			return;
		}
		
		Utils.createJob("Refreshing Google Drive Folder Name", i ->  { 
			try {
				// Runs off the UI thread. Getting the credentials, building the Drive client and
				// doing the lookup all happen here, and any failure lands in the catch.
				GoogleCreds creds = GoogleAuthService.instance.credentialsFor(account);
				Gdrive gdrive = new Gdrive(creds);
				GdriveFile info = gdrive.getInfo(url);
				// Widget updates go back to the UI thread, and the generation check drops answers
				// that are out of date. Example: url A starts generation 3, then url B starts
				// generation 4; if A's answer arrives last, it sees 3 != 4 and is ignored.
				Utils.runInUiThread(() -> {
					if(generation != titleRequest) return;
					folder = info;
					titleText.setText(info.getName());
				});
			}catch(Exception e) {
				// The error, including the url and the exception message, is written into the
				// title field itself, again only for the current generation.
				Utils.runInUiThread(() -> { if(generation == titleRequest) titleText.setText("Exception getting the information about specified " + 
									"Google Drive url. Check if the url is correct and if you have access to that url. " + 
									"Url [" + url + "]. Error [" + e.getMessage() + "]"); });
			}
		});
		
		
	}


	public String getUrl() {
		return Dtils.emptyIfNull(urlText.getText());
	}
	
	
	public DataAccount getAccount() {
		return accountCombo.getDataAccount();
	}
	
	public void setAccount(DataAccount account) {
		// Setting the combo text can fire its modify listener. refreshAccount then reads the
		// account back from the combo, so the field ends up matching the combo rather than the
		// argument.
		this.account = account;
		if(account!=null) {
			accountCombo.setText(account.getName());
		}
		refreshAccount();
	}


	public void setUrl(String url) {
		// If setText also fires the url modify listener, two lookups start; the counter lets only
		// the later one update the title.
		urlText.setText(url);
		refreshFolderTitle();
	}

}
