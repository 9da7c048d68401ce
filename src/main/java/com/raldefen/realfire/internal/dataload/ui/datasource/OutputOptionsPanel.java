/*
 * Builds the settings form for writing records to a file and keeps it in step with a properties
 * store under keys for format, delimiter, file splitting, Excel sheet name and value trimming. The
 * constructor lays out the controls, loads the stored values, then runs updateDelimiterState once
 * so the delimiter box matches the loaded format. save writes every control back and stores the
 * split record limit only while splitting is on. The attachment button opens an export dialog on
 * the same properties object.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.IndentedLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class OutputOptionsPanel extends AbstractOptionsPanel {
	private Text sheetNameText;

	private Button splitCheck;
	private Text maxRecordsText;
	private Text delimiterText;
	private OptionCombo formatCombo;
	private Button trimCheck;

	public OutputOptionsPanel(Composite parent, PropertiesBase<?> properties, Runnable runnable,
			Consumer<StatusMessage> messageSink) {
		// properties is assigned to the inherited field before loadSettings and save use it.
		super(parent, properties, runnable, messageSink);
		this.properties = properties;

		setLayout(new GridLayout(2, false));

		// file format
		new HelpLabel(this, "File Format",
				"Format of the file. If selected file names extension doesn't match selected format's extension, then it will be appended.");
		Composite formatPanel = new SubscribedPanel(this, SWT.NONE, 3);
		formatPanel.setLayoutData(Utils.grabHorizontalGridData());
		// Unlike a format list with auto detection, this one has no auto entry and starts at csv.
		// The key strings are what loadSettings and save pass through setText and getText.
		formatCombo = new OptionCombo(formatPanel,
				Dtils.listOf(new Pair<>("csv", "Comma Separated File (.csv)"),
						new Pair<>("tsv", "Tab Separated File (.tsv)"),
						new Pair<>("txt", "Text File (.txt)"),
						new Pair<>("excel", "Excel File (.xslx)")),
				"csv");
		// Every user selection re-runs updateDelimiterState.
		formatCombo.addSelectionListener(Utils.createSelectionListener(e -> updateDelimiterState()));
		// delimiter
		new HelpLabel(formatPanel, "Delimiter",
				"If selected File Format is [Text File], then field values are separated by this delimiter. It must be a single text character. If value contains this delimiter, then they will be double quoted.");
		delimiterText = new Text(formatPanel, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 25;
		delimiterText.setLayoutData(gd);
		// split
		new IndentedLabel(this, 3);
		new HelpLabel(this, "Split Options", "");
		Composite splitPanel = new SubscribedPanel(this, SWT.NONE, 2);
		splitPanel.setLayoutData(Utils.grabHorizontalGridData());
		Composite splitFilesPanel = new SubscribedPanel(splitPanel, SWT.NONE, 2);
		new HelpLabel(splitFilesPanel, "Split File",
				"If you are exporting huge number of records, and if you want to output those records into multiple files, you can use this option. To use it, select Split File and specify the max number of records per split file. If you enable splitting, you can specify the split index placeholder ${split.index} in the file name");
		// Nothing in this panel links maxRecordsText's enabled state to this checkbox; the limit
		// is only read and written while it is checked.
		splitCheck = new Button(splitFilesPanel, SWT.CHECK);
		new HelpLabel(splitFilesPanel, "Max Records Per Split File",
				"If you have enabled Split File (see above), then specify the max number of records to output per split file.");
		// Free text. save parses it through Dtils.parseInt with 50000 as the fallback value.
		maxRecordsText = new Text(splitFilesPanel, SWT.BORDER);

		// Excel options
		new IndentedLabel(this, 3);
		new HelpLabel(this, "Excel Options", "");
		Composite excelPanel = new SubscribedPanel(this, SWT.NONE, 2);
		excelPanel.setLayoutData(Utils.grabHorizontalGridData());

		Composite excelOptionsPanel = new SubscribedPanel(excelPanel, SWT.NONE, 2);
		new HelpLabel(excelOptionsPanel, "Sheet Name",
				"If specified file is excel file (ends with .xlsx), then you can specify the sheet name thta should be used to output the records. It can be blank and if so, default value will be used.");
		sheetNameText = new Text(excelOptionsPanel, SWT.BORDER);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 250;
		sheetNameText.setLayoutData(gd);

		new HelpLabel(excelOptionsPanel, "Trim Values to Max Length",
				"Excel allows upto 32k chars per cell. If you are exporting a Sfdc field that could have more chars than this, then we will not be able to create Excel file. In such cases, you can enable this option which will trim the output values to max allowed length");
		// When checked, excel_trim_values is saved as true.
		this.trimCheck = new Button(excelOptionsPanel, SWT.CHECK);

		// Attachment options
		new IndentedLabel(this, 3);
		new HelpLabel(this, "Attachment Options",
				"Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");
		Composite attachPanel = new SubscribedPanel(this, SWT.NONE, 2);
		attachPanel.setLayoutData(Utils.grabHorizontalGridData());
		Utils.createButton(attachPanel, "Edit Attachment Options", this::openAttachmentOptions);

		loadSettings();
		// This must run after loadSettings so that the loaded format decides the state. For a
		// non-txt format it also clears the delimiter text that was just loaded.
		updateDelimiterState();
	}

	private void openAttachmentOptions() {
		AttachmentExportDialog dialog = new AttachmentExportDialog(Utils.getModalShell(), properties);
		dialog.open();
	}

	/**
	 * The txt match ignores case. Any other format clears the text before disabling it, so save
	 * stores null for file_delimiter.
	 */
	private void updateDelimiterState() {
		if (formatCombo.getText().equalsIgnoreCase("txt")) {
			delimiterText.setEnabled(true);
			delimiterText.setFocus();
		} else {
			delimiterText.setText("");
			delimiterText.setEnabled(false);
		}

	}

	private void loadSettings() {
		formatCombo.setText(properties.getString("file_format", "csv"));
		delimiterText.setText(Dtils.emptyIfNull(properties.getString("file_delimiter", "")));
		// The limit box is filled only when splitting is stored as on, otherwise it stays empty.
		// 50000 is passed to getInt as the default when no limit is stored.
		splitCheck.setSelection(properties.getBoolean("split_file"));
		if (splitCheck.getSelection())
			maxRecordsText.setText("" + properties.getInt("split_file_max_records", 50000, null, null));
		sheetNameText.setText(Dtils.emptyIfNull(properties.getString("excel_sheet_name")));
		trimCheck.setSelection(properties.getBoolean("excel_trim_values"));
	}

	@Override
	protected void save() {
		properties.setString("file_format", formatCombo.getText());
		properties.setString("file_delimiter", Dtils.nullIfEmpty(delimiterText.getText()));
		properties.setBoolean("split_file", splitCheck.getSelection());
		// While splitting is on, text such as "abc" goes through parseInt with the 50000 fallback.
		// While off, the key is set to null instead of keeping an earlier limit.
		if (splitCheck.getSelection())
			properties.setInt("split_file_max_records", Dtils.parseInt(maxRecordsText.getText(), 50000));
		else
			properties.setString("split_file_max_records", null);
		properties.setString("excel_sheet_name", sheetNameText.getText());
		properties.setBoolean("excel_trim_values", trimCheck.getSelection());
	}

	@Override
	public boolean isValid() {
		// No control is checked, so this always returns true.
		return true;
	}

	public void onFormatChanged(String format) {

	}

}
