/*
 * Builds a modal dialog that collects export options into a caller-supplied ExportSettings and
 * applies them back to it. The dialog offers field choice (all or picked), record choice (all or
 * selected suppliers) and target (clipboard, file, or Google Sheet when licensed). On construction
 * of the dialog area, restoreSelections reads the previous target from the settings and calls
 * updateOptions, which rebuilds the target-specific panel each time the target radio changes.
 * applySettings copies widget state into the settings and is called both by Preview and by OK,
 * with OK first validating that a file path is set. The caller reads the result through
 * getSettings.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FieldSelectionDialog;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.FieldTableEditor;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.GsheetChooser;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class ExportDialog extends BaseDialog2 {

	private List<Field> selectedFields;
	private List<Field> allFields;
	private Supplier<List<Record>> selectedRecordsSupplier;
	private Supplier<List<Record>> allRecordsSupplier;
	private ExportSettings settings;

	private Button clipboardButton;
	private Button fileButton;
	private Button gsheetButton;
	private Button selectedRecordsButton;
	private Button allRecordsButton;
	private Button selectedFieldsButton;
	private Button allFieldsButton;

	private String defaultName;
	private Composite optionsComposite;
	private GsheetChooser gsheetChooser;

	private SubscribedComposite targetComposite;
	private FileOptionsPanel fileOptionsPanel;
	private Text sheetNameText;
	private Button trimButton;
	private Label sheetNameLabel;
	private FilePathChooser filePathWidget;

	private int selectedCount;

	private int totalCount;

	public ExportDialog(Shell parentShell, String exportedQueryName, List<Field> selectedFields, List<Field> allFields,
			int selectedCount, int totalCount, Supplier<List<Record>> selectedRecordsSupplier,
			Supplier<List<Record>> allRecordsSupplier, ExportSettings exportSettings) {

		super(parentShell, ExportDialog.class.getSimpleName(), true, false);

		this.selectedCount = selectedCount;
		this.totalCount = totalCount;
		// A blank or missing query name falls back to "data-export", which later seeds the Google
		// Sheet name and the Excel sheet name.
		this.defaultName = Dtils.firstNotBlank(exportedQueryName, "data-export");
		this.selectedFields = selectedFields;
		this.allFields = allFields;
		this.selectedRecordsSupplier = selectedRecordsSupplier;
		this.allRecordsSupplier = allRecordsSupplier;
		this.settings = exportSettings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Export Records");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/export_wiz.gif"));
		setMessage("Select options and Click 'Ok' to complete the action");

		// The options grid has two columns: each HelpLabel fills the left cell and its control
		// group fills the right.
		optionsComposite = new SubscribedComposite((Composite) super.createDialogArea(parent), SWT.NONE, 2);

		new HelpLabel(optionsComposite, "Fields", null).setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		Composite fieldsComp = new Composite(optionsComposite, SWT.NONE);
		fieldsComp.setLayout(new GridLayout(3, false));
		fieldsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		allFieldsButton = new Button(fieldsComp, SWT.RADIO);
		allFieldsButton.setSelection(true);
		allFieldsButton.setText("All Fields");
		selectedFieldsButton = new Button(fieldsComp, SWT.RADIO);
		selectedFieldsButton.setText("Selected Fields");
		Button b = new Button(fieldsComp, SWT.NONE);
		b.setText("Select Fields");
		b.addSelectionListener(UiHelper.onSelect(e -> selectFields()));

		new HelpLabel(optionsComposite, "Records", null).setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		Composite recordsComp = new Composite(optionsComposite, SWT.NONE);
		recordsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		recordsComp.setLayout(new GridLayout(2, false));

		allRecordsButton = new Button(recordsComp, SWT.RADIO);
		allRecordsButton.setText("All Records");
		allRecordsButton.setSelection(true);
		selectedRecordsButton = new Button(recordsComp, SWT.RADIO);
		selectedRecordsButton.setText("Selected Records");

		new HelpLabel(optionsComposite, "Export To", null).setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

		Composite targetGroup = new Composite(optionsComposite, SWT.NONE);
		targetGroup.setLayout(new GridLayout(3, false));
		targetGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		clipboardButton = new Button(targetGroup, SWT.RADIO);
		clipboardButton.setSelection(true);
		clipboardButton.setText("Clipboard");
		clipboardButton.addSelectionListener(UiHelper.onSelect(e -> updateOptions()));

		fileButton = new Button(targetGroup, SWT.RADIO);
		fileButton.setText("File");
		fileButton.addSelectionListener(UiHelper.onSelect(e -> updateOptions()));

		// The Google Sheet radio is created only under the license check; otherwise gsheetButton
		// stays null, which is why every later use tests it for null first.
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			gsheetButton = new Button(targetGroup, SWT.RADIO);
			gsheetButton.setText("Google Sheet");
			gsheetButton.addSelectionListener(UiHelper.onSelect(e -> updateOptions()));
		}

		targetComposite = new SubscribedComposite(targetGroup);
		targetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Must run last, after all target radios and targetComposite exist, because it resets
		// their selections and builds the option panel inside targetComposite.
		restoreSelections();
		return optionsComposite;
	}

	private void updateOptions() {
		// Disposes the previous target panel; sheetNameText is reset so the format listener below
		// rebuilds the sheet-name row instead of assuming the disposed one still exists.
		UiHelper.clear(targetComposite);
		sheetNameText = null;

		if (gsheetButton != null && gsheetButton.getSelection()) {
			gsheetChooser = new GsheetChooser(targetComposite, true);
			gsheetChooser.setDefaultName(defaultName);
		} else if (clipboardButton.getSelection()) {
			fileOptionsPanel = new FileOptionsPanel(targetComposite, false);
		} else if (fileButton.getSelection()) {
			fileOptionsPanel = new FileOptionsPanel(targetComposite, true);
			// Adds the sheet-name row and trim checkbox when Excel is chosen and none exists yet,
			// and removes them for any other format; the null check stops a repeated Excel event
			// from adding a second row.
			fileOptionsPanel.addFormatListener(f -> {
				if (f == ExportFormat.Excel && sheetNameText == null) {
					SubscribedComposite c = new SubscribedComposite(targetComposite, SWT.NONE, 4);

					sheetNameLabel = new Label(c, SWT.NONE);
					sheetNameLabel.setText("Sheet Name");

					sheetNameText = new Text(c, SWT.BORDER);
					sheetNameText.setText(defaultName);
					trimButton = new Button(c, SWT.CHECK);
					trimButton.setText("Trim values to Max Length");
					GridData layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
					layoutData.widthHint = 200;
					sheetNameText.setLayoutData(layoutData);

				} else if (f != ExportFormat.Excel) {
					UiHelper.dispose(sheetNameText);
					UiHelper.dispose(sheetNameLabel);
					UiHelper.dispose(trimButton);
					sheetNameText = null;
				}
				
				// Both composites are laid out again because the sheet-name row changes the
				// panel's height after the dialog is already shown.
				targetComposite.layout();
				optionsComposite.layout();
			});
			filePathWidget = new FilePathChooser(targetComposite, new FileChooserOptions().setDialogMode(OpenSaveMode.save));
			filePathWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}

		targetComposite.layout();
		optionsComposite.layout();
	}

	protected void selectFields() {
		FieldTableEditor fieldSelectionWidget = new FieldTableEditor();
		fieldSelectionWidget.setShowSelection(false);
		fieldSelectionWidget.setSortable(true);
		fieldSelectionWidget.setAvailableFields(allFields);
		fieldSelectionWidget.setSelectedFields(selectedFields);
		fieldSelectionWidget.setImageProvider(f -> UIResources.getImage("TableViewerColumn.png"));
		FieldSelectionDialog fieldSelectionDialog = new FieldSelectionDialog(getParentShell(), "Select Fields",
				"Select the fields to be included in the export.", fieldSelectionWidget);

		// Only an OK result replaces the field list and switches the radio to Selected Fields;
		// cancelling leaves both untouched.
		if (UiHelper.isOk(fieldSelectionDialog.open())) {
			selectedFields = fieldSelectionDialog.getResult();
			selectedFieldsButton.setSelection(true);
			allFieldsButton.setSelection(false);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		createButton(parent, 999, "Preview", false).addSelectionListener(UiHelper.onSelect(e -> showPreview()));
	}

	private void showPreview() {
		// The records supplier written here is overwritten just below with the preview subset; OK
		// calls applySettings again, which restores the full supplier before the dialog closes.
		applySettings();
		// Selected records are used when chosen and a supplier for them exists. An empty selection
		// falls back to all records.
		List<Record> records = allRecordsButton.getSelection() || selectedRecordsSupplier == null ? allRecordsSupplier.get() : selectedRecordsSupplier.get();
		if (records.isEmpty()) {
			records = allRecordsSupplier.get();
		}
		
		// Preview uses only the first 10 records
		List<Record> previewRecords = UiHelper.firstN(records, 10).get(0);

		settings.setRecords(() -> previewRecords);
		UiHelper.showInfo("Export Preview", ExportService.instance.preview(settings, new NullProgressMonitor()));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 400);
	}

	@Override
	protected void okPressed() {
		if (!validateInput()) {
			return;
		}

		// Settings are copied before super.okPressed because the superclass closes the dialog and
		// disposes the widgets read by applySettings.
		applySettings();

		super.okPressed();
	}

	private boolean validateInput() {
		// filePathWidget exists whenever the File radio is selected, because updateOptions creates
		// it in that branch.
		if (fileButton.getSelection() == true && Dtils.isBlank(filePathWidget.getPath())) {
			setErrorMessage("Please specify File path to save the exported file");
			filePathWidget.setFocus();
			return false;
		}

		if (gsheetButton != null && gsheetButton.getSelection()) {

		}

		return true;
	}

	private void applySettings() {
		if (allFieldsButton.getSelection()) {
			settings.setFields(allFields);
		} else {
			settings.setFields(selectedFields);
		}

		if (allRecordsButton.getSelection()) {
			settings.setRecords(allRecordsSupplier);
		} else {
			settings.setRecords(selectedRecordsSupplier);
		}

		// Clipboard is checked first, then Google Sheet, and any other state counts as file.
		if (clipboardButton.getSelection()) {
			settings.setTarget(ExportDestination.clipboard);
		} else if (gsheetButton != null && gsheetButton.getSelection()) {
			settings.setTarget(ExportDestination.gsheet);
		} else {
			settings.setTarget(ExportDestination.file);
		}

		// Format, delimiter, encoding and quote character come from the FileOptionsPanel built by
		// the last updateOptions call; the Google Sheet branch never reads it.
		if (settings.getTarget().isClipboard() || settings.getTarget().isFile()) {
			settings.setFormat(fileOptionsPanel.getFormat());
			settings.setDelimiter(fileOptionsPanel.getDelimiter());
			settings.setEncoding(fileOptionsPanel.getEncoding());
			settings.setQuoteChar(fileOptionsPanel.getQuoteChar());
		}

		if (settings.getTarget().isClipboard()) {
			settings.setFilePath(null);
		} else if (settings.getTarget().isGsheet()) {
			settings.setSpreadsheetId(gsheetChooser.getSpreadsheetId());
			settings.setSpreadsheetName(gsheetChooser.getSpreadsheetName());
			settings.setGsheetAccount(gsheetChooser.getAccount());
			settings.setTabId(gsheetChooser.getTabId());
		} else {
			// The chosen format's extension is appended to the typed path, so a path typed without
			// an extension still gets one that matches the format.
			settings.setFilePath(withExtension(settings.getFormat(), filePathWidget.getPath()));
		}

		// The sheet name is taken only when the format supports sheets and the Excel row is
		// present; a blank entry falls back to defaultName.
		if (settings.getFormat().supportsSheets() && sheetNameText != null) {
			settings.setSheetName(Dtils.firstNotBlank(sheetNameText.getText(), defaultName));
			settings.setTrimValues(trimButton.getSelection());
		}

	}

	private String withExtension(ExportFormat format, String path) {
		// StringUtils.substringAfterLast keeps the text after the last dot, so a file type of
		// "*.csv" gives "csv" and the suffix passed with the path is ".csv".
		return Dtils.ensureSuffix(path, "." + StringUtils.substringAfterLast(format.getFileType(), "."));
	}

	private void restoreSelections() {
		ExportDestination target = settings.getTarget();
		// All three target radios are cleared first because createDialogArea preselects Clipboard,
		// and radios set directly from code do not unselect each other.
		clipboardButton.setSelection(false);
		if (gsheetButton != null) {
			gsheetButton.setSelection(false);
		}
		fileButton.setSelection(false);

		// A saved Google Sheet target without the licensed radio falls back to Clipboard; any
		// target that is neither clipboard nor Google Sheet selects File.
		if (target.isClipboard() || (target.isGsheet() && gsheetButton == null)) {
			clipboardButton.setSelection(true);
		} else if (target.isGsheet()) {
			gsheetButton.setSelection(true);
		} else {
			fileButton.setSelection(true);
		}
		
		updateOptions();
	}

	/**
	 * Returns the same settings object passed to the constructor, modified in place by
	 * applySettings.
	 */
	public ExportSettings getSettings() {
		return settings;
	}

}
