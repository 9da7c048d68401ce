/*
 * Options panel for a Google Sheet step source. It edits the sheet url and sheet name stored on
 * the StepSource, which the constructor casts to PropertiesBase for the base class. Each change to
 * the url text runs onUrlChanged, which points the spreadsheet title field and the sheet name
 * combo at that url under lookupKey. isValid requires a url, validateInputs requires a sheet name,
 * and save writes both values back; the title field is refreshed but never saved.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.IndentedLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.dataaccounts.SheetNameCombo;
import com.raldefen.realfire.internal.dataaccounts.SheetTitleText;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GsheetOptionsPanel extends AbstractOptionsPanel {

	private Text urlText;

	private SheetNameCombo sheetNameCombo;
	/**
	 * Passed unchanged to setSource on both sheet widgets, together with each new url.
	 */
	private String lookupKey;
	private SheetTitleText spreadsheetNameField;
	/**
	 * The same object as the inherited properties, held with its StepSource type for the getString
	 * and setString calls.
	 */
	private StepSource stepSource;

	public GsheetOptionsPanel(Composite parent, String title, DataloadType type,
			StepSource stepSource, String lookupKey, Runnable changeCallback,
			Consumer<StatusMessage> errorConsumer) {
		super(parent, (PropertiesBase) stepSource, changeCallback, errorConsumer);

		this.stepSource = stepSource;
		this.lookupKey = lookupKey;

		setLayout(new GridLayout(2, false));

		new HelpLabel(this, "Gsheet Options", "Specify Gsheet related options");

		Composite urlPanel = new SubscribedPanel(this, SWT.NONE, 2);
		urlPanel.setLayoutData(Utils.grabHorizontalGridData());

		new HelpLabel(urlPanel, "Sheet Url",
				"Url of the Google Sheet. For ex., https://docs.google.com/spreadsheets/d/1rXd_ikw6pn-abcdsWU3ylBMPospkIQvaUPxja5RpfNpE");

		this.urlText = new TrimmedTextField(urlPanel);
		// The listener fires on every edit, including the setText in loadFields, so the sheet
		// widgets get their source as soon as a stored url is loaded.
		this.urlText.addModifyListener(Utils.createModifyListener(e -> this.onUrlChanged()));

		new HelpLabel(urlPanel, "Spreadsheet Name",
				"Google Spreadsheet NAme. Automatically refreshed after entering the url.");
		this.spreadsheetNameField = new SheetTitleText(urlPanel, false);

		new HelpLabel(urlPanel, "Sheet Name",
				"Name of the Google Sheet Name. If not specified, first sheet will be used");
		this.sheetNameCombo = new SheetNameCombo(urlPanel, false);

		new IndentedLabel(this, 3);

		new HelpLabel(this, "Attachment Options",
				"Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");

		Composite attachmentPanel = new SubscribedPanel(this, SWT.NONE, 2);
		attachmentPanel.setLayoutData(Utils.grabHorizontalGridData());

		Utils.createButton(attachmentPanel, "Edit Attachment Options", () -> this.openAttachmentOptions());

		this.loadFields();
	}

	private void openAttachmentOptions() {
		// The dialog receives the same StepSource object that this panel edits.
		new AttachmentImportDialog(Utils.getModalShell(), (PropertiesBase) this.stepSource).open();
	}

	// Refreshes the sheet lists whenever the url changes
	private void onUrlChanged() {
		sheetNameCombo.setSource(lookupKey, urlText.getText());
		spreadsheetNameField.setSource(lookupKey, urlText.getText());
	}

	private void loadFields() {
		// The sheet name is set before the url, so the url's modify listener calls setSource after
		// the stored name is already in the combo.
		this.sheetNameCombo.setText(Dtils.emptyIfNull(this.stepSource.getString("gsheet_sheet_name")));
		this.urlText.setText(Dtils.emptyIfNull(this.stepSource.getString("gsheet_url")));
	}

	@Override
	protected void save() {
		this.stepSource.setString("gsheet_url", this.urlText.getText());
		this.stepSource.setString("gsheet_sheet_name", this.sheetNameCombo.getText());
	}

	@Override
	public boolean isValid() {

		// Only the url is checked here. validateInputs checks the sheet name and reports to the
		// consumer passed in, not to errorConsumer.
		if (StringUtils.isBlank(this.urlText.getText())) {
			this.errorConsumer.accept(StatusMessage.error("Please enter the Google Sheet url"));
			this.urlText.setFocus();
			return false;
		}

		return true;
	}

	@Override
	public boolean validateInputs(Consumer<StatusMessage> consumer) {
		if (StringUtils.isBlank(this.sheetNameCombo.getText())) {
			this.sheetNameCombo.setFocus();
			consumer.accept(StatusMessage.error("Please select Gsheet Sheet Name"));
			return false;
		}

		return true;
	}

}
