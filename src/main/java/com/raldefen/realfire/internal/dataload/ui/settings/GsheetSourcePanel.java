/*
 * Edits a step source that reads from a Google Sheet, with the URL and sheet name stored under
 * gsheet_url and gsheet_sheet_name. Each change to the URL field passes the connection name and
 * the current URL to both name combos, and that is how those combos learn what to list.
 * loadSettings fills the sheet name first and the URL second, the URL being the field whose
 * changes drive the combos. isValid demands only a URL; the sheet name is checked by a separate
 * validateSheetName call.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.dataaccounts.SheetNameCombo;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GsheetSourcePanel extends SettingsPanel {
	private StepSource source;
	private Text urlText;
	/**
	 * Passed with the URL to both combos on every URL edit; only the constructor sets it.
	 */
	private String connectionName;
	private SheetNameCombo sheetNameField;
	private SheetNameCombo spreadsheetNameField;

	public GsheetSourcePanel(Composite parent, String fileName, DataloadType dataloadType,
                             StepSource source, String connectionName, Runnable linkListener, Consumer<StatusMessage> errorConsumer) {
		// The step source is handed to the base class as raw PropertiesBase, so the inherited props
		// and this source field are the same object.
		super(parent, (PropertiesBase) source, linkListener, errorConsumer);
		this.source = source;
		this.connectionName = connectionName;
		
		setLayout(new GridLayout(2, false));
		
		new HelpLabel(this, "Sheet Url", "Url of the Google Sheet. For ex., https://docs.google.com/spreadsheets/d/1rXd_ikw6pn-abcdsWU3ylBMPospkIQvaUPxja5RpfNpE");
		urlText = new TrimmedTextField(this);
		urlText.addModifyListener(UiHelper.modifyListener(e -> refreshSheetInfo()));
		
		new HelpLabel(this, "Spreadsheet Name", "Google Spreadsheet NAme. Automatically refreshed after entering the url.");
		spreadsheetNameField = new SheetNameCombo(this, false);

		new HelpLabel(this, "Sheet Name", "Name of the Google Sheet Name. If not specified, first sheet will be used");
		sheetNameField = new SheetNameCombo(this, false);

		loadSettings();
	}

	private void refreshSheetInfo() {
		sheetNameField.setSource(connectionName, urlText.getText());
		spreadsheetNameField.setSource(connectionName, urlText.getText());
	}

	private void loadSettings() {
		sheetNameField.setText(Dtils.emptyIfNull(source.getString("gsheet_sheet_name")));
		urlText.setText(Dtils.emptyIfNull(source.getString("gsheet_url")));
	}

	@Override
	protected void saveSettings() {
		source.setString("gsheet_url", urlText.getText());
		source.setString("gsheet_sheet_name", sheetNameField.getText());
	}
	
	@Override
	public boolean isValid() {
		// A URL made only of spaces counts as blank, and focus moves to the URL field so the user
		// lands on the field to complete.
		if (StringUtils.isBlank(urlText.getText())) {
			errorConsumer.accept(StatusMessage.error("Please enter the Google Sheet url"));
			urlText.setFocus();
			return false;
		}

		return true;
	}

	@Override
	public boolean validateSheetName(Consumer<StatusMessage> errorConsumer ) {
		if (StringUtils.isBlank(sheetNameField.getText())) {
			sheetNameField.setFocus();
			errorConsumer.accept(StatusMessage.error("Please select Gsheet Sheet Name"));
			return false;
		}
		return true;
	}
}
