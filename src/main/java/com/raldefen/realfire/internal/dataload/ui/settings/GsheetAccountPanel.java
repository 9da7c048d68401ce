/*
 * Binds a Google Sheets account selector widget to three properties: spreadsheet title, sheet name
 * and URL. The widget is created by a field initializer, so it already exists under this panel
 * before the constructor body sets the layout and copies the stored values in. saveSettings writes
 * the same three keys back, and validity is whatever the widget reports about its connection.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.GsheetWidget;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class GsheetAccountPanel extends SettingsPanel {

	private GsheetWidget accountSelector = new GsheetWidget(this, true, false);

	public GsheetAccountPanel(Composite parent, PropertiesBase<?> source, Runnable linkListener, Consumer<StatusMessage> errorConsumer) {
		super(parent, source, linkListener, errorConsumer);
		
		setLayout(UiHelper.gridLayout(1, 0, 5));
		loadSettings();
	}

	private void loadSettings() {
		accountSelector.setSheetName(props.getString("gsheet_sheet_name"));
		accountSelector.setSpreadsheetTitle(props.getString("gsheet_sheet_title"));
		accountSelector.setUrl(props.getString("gsheet_url"));
	}
	
	@Override
	protected void saveSettings() {
		props.setString("gsheet_sheet_title", accountSelector.getSpreadsheetTitle());
		props.setString("gsheet_sheet_name", accountSelector.getSheetName());
		props.setString("gsheet_url", accountSelector.getUrl());
	}

	@Override
	public boolean isValid() {
		return accountSelector.isConnectionValid();
	}
	
	/**
	 * Only hands the account to the selector; the stored title, sheet and URL are not reloaded
	 * here.
	 */
	public void setAccount(DataAccount account) {
		this.accountSelector.setAccount(account);
	}
	
}
