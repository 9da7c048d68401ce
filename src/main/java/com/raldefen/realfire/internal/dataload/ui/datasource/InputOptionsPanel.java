/*
 * Builds the settings form for a file data source and keeps it in step with a shared properties
 * store under the keys file_format, file_delimiter and excel_sheet_name. The constructor lays out
 * a format selector with a delimiter box, an editable Excel sheet-name combo and a button that
 * opens the attachment dialog, then copies the stored values into the controls. save writes the
 * controls back to the store. loadSheetNames refills the sheet combo from a chosen .xlsx file.
 * Picking a format enables the delimiter box only for txt.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.IndentedLabel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.ui.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputOptionsPanel extends AbstractOptionsPanel {

	private static final Logger LOG = LoggerFactory.getLogger(InputOptionsPanel.class);
	private Combo sheetNameCombo;
	private OptionCombo formatCombo;
	private Text delimiterText;

	/**
	 * runnable and messageSink are only handed to the superclass; properties is assigned to the
	 * inherited field here, before loadSettings reads it at the end of the constructor.
	 */
	public InputOptionsPanel(Composite parent, PropertiesBase<?> properties, Runnable runnable,
			Consumer<StatusMessage> messageSink) {
		super(parent, properties, runnable, messageSink);
		this.properties = properties;
		setLayout(new GridLayout(2, false));

		// file format
		new HelpLabel(this, "File Format",
				"Format of the file. If it is [Auto Detect] then file names with any of [csv, tsv, xlsx] will be auto detected. Otherwise, it must be explicitly configured.");
		Composite formatPanel = new SubscribedPanel(this, SWT.NONE, 3);
		formatPanel.setLayoutData(Utils.grabHorizontalGridData());
		// The first string of each pair is the value that loadSettings and save pass through
		// setText and getText and that updateDelimiterState compares against; the second is the
		// shown label. The initial choice is auto.
		formatCombo = new OptionCombo(formatPanel,
				Dtils.listOf(new Pair<>("auto", "Auto Detect"), new Pair<>("csv", "Comma Separated File (.csv)"),
						new Pair<>("tsv", "Tab Separated File (.tsv)"), new Pair<>("txt", "Text File (.txt)"),
						new Pair<>("excel", "Excel File (.xslx)")),
				"auto");
		// Each selection re-runs updateDelimiterState, so the delimiter box follows the chosen
		// format.
		formatCombo.addSelectionListener(Utils.createSelectionListener(e -> updateDelimiterState()));
		// delimiter
		new HelpLabel(formatPanel, "Delimiter",
				"If selected File Format is [Text File], then field values are separated by this delimiter. It must be a single text character. If value contains this delimiter, then they will be double quoted.");
		delimiterText = new Text(formatPanel, SWT.BORDER);
		GridData gd = new GridData();
		// A 25-pixel width fits the single character the help text asks for; the control itself
		// sets no length limit.
		gd.widthHint = 25;
		delimiterText.setLayoutData(gd);

		// excel sheetname
		new IndentedLabel(this, 3);
		new HelpLabel(this, "Excel Options",
				"If file format is Excel, you can specify options to customize how excel is created.");
		Composite excelPanel = new SubscribedPanel(this, SWT.NONE, 2);
		excelPanel.setLayoutData(Utils.grabHorizontalGridData());
		new HelpLabel(excelPanel, "Sheet Name",
				"If specified file is excel file (ends with .xlsx), then you can specify the sheet name thta should be used to output the records. It can be blank and if so, default value will be used.");
		// Created without SWT.READ_ONLY, so a sheet name can be typed as well as picked from the
		// list that loadSheetNames fills.
		sheetNameCombo = new Combo(excelPanel, SWT.BORDER);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 250;
		sheetNameCombo.setLayoutData(gd);

		// Attachment options
		new IndentedLabel(this, 3);
		new HelpLabel(this, "Attachment Options",
				"Configure where and how attachments are exported. Applicable only if you are exporting from Objects with base64 fields like Attachment, Document, ContentVersion etc.,");
		Composite attachPanel = new SubscribedPanel(this, SWT.NONE, 2);
		attachPanel.setLayoutData(Utils.grabHorizontalGridData());
		Utils.createButton(attachPanel, "Edit Attachment Options", this::openAttachmentOptions);

		loadSettings();
	}

	/**
	 * The match on txt ignores case. For any other format the text is cleared before disabling, so
	 * a delimiter typed earlier is dropped, and save then stores null through nullIfEmpty.
	 */
	private void updateDelimiterState() {
		if (formatCombo.getText().equalsIgnoreCase("txt")) {
			delimiterText.setEnabled(true);
			Utils.focusControl(delimiterText);
		} else {
			delimiterText.setText("");
			delimiterText.setEnabled(false);
		}

	}

	private void openAttachmentOptions() {
		// The dialog is given the same properties object that this panel edits.
		AttachmentImportDialog dialog = new AttachmentImportDialog(Utils.getModalShell(), properties);
		dialog.open();
	}

	/**
	 * Loads the stored options into the controls.
	 */
	private void loadSettings() {
		// A missing sheet name shows as empty text, the format falls back to auto and the
		// delimiter falls back to empty.
		sheetNameCombo.setText(Dtils.emptyIfNull(properties.getString("excel_sheet_name")));
		formatCombo.setText(properties.getString("file_format", "auto"));
		delimiterText.setText(Dtils.emptyIfNull(properties.getString("file_delimiter", "")));

	}

	@Override
	protected void save() {
		properties.setString("file_format", formatCombo.getText());
		// An empty delimiter is stored as null rather than as an empty string; the sheet name is
		// stored as typed, even when blank.
		properties.setString("file_delimiter", Dtils.nullIfEmpty(delimiterText.getText()));
		properties.setString("excel_sheet_name", sheetNameCombo.getText());
	}

	@Override
	public boolean isValid() {
		// No control is checked, so this always returns true.
		return true;
	}

	/**
	 * The list is read only when currentFile is non-null, ends with .xlsx in any letter case and
	 * passes Dtils.isValidFile. For example, "data.XLSX" is read, while "data.xls" or null just
	 * empties the list.
	 */
	public void loadSheetNames(String currentFile) {
		if (currentFile != null && StringUtils.endsWithIgnoreCase(currentFile, ".xlsx") && Dtils.isValidFile(currentFile)) {

			// try-with-resources closes the reader whether reading succeeds or throws.
			try (ExcelStreamReader reader = new ExcelStreamReader(new File(currentFile))) {
				sheetNameCombo.setItems(Utils.toStringArray(reader.getSheetNames()));
				// The first item is selected, replacing any previously loaded sheet name.
				if (sheetNameCombo.getItems().length > 0)
					sheetNameCombo.setText(sheetNameCombo.getItem(0));
			} catch (Exception e) {
				// On failure the message becomes the only item, the current sheet name is kept, and
				// the full exception is logged.
				String sheetName = sheetNameCombo.getText();
				sheetNameCombo.setItems(new String[] { "Error reading the Sheet Names" });
				sheetNameCombo.setText(sheetName);
				LOG.error("Exception reading the Sheet Names from file " + currentFile + ". " + e.getMessage(), e);
			}
		} else {
			// An empty list becomes a zero-length array, clearing any names loaded from an earlier
			// file.
			sheetNameCombo.setItems(Utils.toStringArray(new ArrayList<>()));
		}
	}
}
