/*
 * A dialog that collects export choices (which fields, which records, and whether to send them to
 * the clipboard, a file or a Google Sheet) and writes them into the ExportRequest given to the
 * constructor. createDialogArea builds the option rows and destination radios. It then calls
 * initSelections, which selects the radio matching the request's current destination and calls
 * updateExportTarget to rebuild the lower panel for that destination. On OK, validateInput checks
 * the file path and applyOptions copies every choice into the request. Preview runs the same
 * applyOptions and then exports at most ten records to a string. Callers read the configured
 * request back through getExporter.
 */
package com.raldefen.realfire.internal.export;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.GsheetWidget;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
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

    /**
     * Created by updateExportTarget only while File is the chosen destination, and read by
     * validateInput and applyOptions only in that case.
     */
    private FilePathChooser fileWidget;

    /**
     * fields is the full list offered for export. selectedFields starts as the caller's selection
     * and is replaced only when the field picker is confirmed.
     */
    private List<Field> fields, selectedFields;
    /**
     * The suppliers are not called when the dialog opens. They are called by showPreview, or later
     * by whoever runs the request that applyOptions configures.
     */
    private Supplier<List<Record>> selectedRecords, allRecords;
    private ExportRequest exporter;

    /**
     * clipboardButton stays null when the options hide the clipboard, and gsheetButton stays null
     * when the license disallows Google Sheets, so every read of them checks for null. fileButton
     * is always created and serves as the fallback destination.
     */
    private Button clipboardButton, fileButton, gsheetButton;
    /**
     * Null when the records row is hidden; applyOptions and showPreview then treat the choice as
     * all records.
     */
    private Button selectedRecordsButton, allRecordsButton;
    /**
     * Null when the fields row is hidden; applyOptions then exports all fields.
     */
    private Button selectedFieldsButton, allFieldsButton;

    /**
     * Falls back to "data-export" when blank. It seeds the Google Sheet name and the Excel sheet
     * name.
     */
    private String defaultName;
    private Composite optionsComposite;
    private GsheetWidget gsheetPanel;

    private Label sheetNameLabel;
    /**
     * A non-null value doubles as the flag that the Excel-only row currently exists; the format
     * listener and applyOptions both rely on it.
     */
    private Text sheetNameText;
    private Button trimValuesCheck;
    
    /**
     * Holds only the destination-specific widgets; its children are disposed and rebuilt on every
     * destination change.
     */
    private SubscribedPanel panel;
    /**
     * The format panel built for the current clipboard or file destination. applyOptions reads
     * format, delimiter and line separator from it.
     */
    private ExportFormatPanel formatPanel;
    /**
     * Both counts are only shown in the record radio labels; they are not checked against what the
     * suppliers return.
     */
    private int selectedCount;
    private int totalCount;
    private ExportDialogOptions options;

    public ExportDialog(Shell parent, String defaultName,
            List<Field> allFields,
            List<Field> selectedFields,
            int selectedCount, int totalCount,
            Supplier<List<Record>> selectedRecords,
            Supplier<List<Record>> allRecords,
            ExportRequest exporter) {
        this(parent, defaultName, allFields, selectedFields, selectedCount, totalCount, selectedRecords, allRecords,
                exporter, new ExportDialogOptions());
    }

    public ExportDialog(Shell parent, String defaultName,
            List<Field> allFields,
            List<Field> selectedFields,
            int selectedCount, int totalCount,
            Supplier<List<Record>> selectedRecords,
            Supplier<List<Record>> allRecords,
            ExportRequest exporter, ExportDialogOptions options) {
        super(parent, ExportDialog.class.getSimpleName(), true, false);

        this.selectedCount = selectedCount;
        this.totalCount = totalCount;
        this.options = options;

        // A blank or null name becomes "data-export".
        this.defaultName = Dtils.firstNotBlank(defaultName, "data-export");
        this.fields = allFields;
        this.selectedFields = selectedFields;
        this.selectedRecords = selectedRecords;
        this.allRecords = allRecords;
        this.exporter = exporter;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Export Records");
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/export_wiz.gif"));
        setMessage("Select options and Click 'Ok' to complete the action");

        optionsComposite = new SubscribedPanel((Composite) super.createDialogArea(parent),
                SWT.NONE, 2);
      
        // When the fields row is skipped, allFieldsButton and selectedFieldsButton stay null and
        // all fields are exported.
        if (options.isShowFields()) {

            // Fields to Export Options
            HelpLabel label = new HelpLabel(optionsComposite, "Fields", null);
            label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

            Composite fieldOptionsComposite = new Composite(optionsComposite, SWT.NONE);
            fieldOptionsComposite.setLayout(new GridLayout(3, false));
            fieldOptionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

            allFieldsButton = new Button(fieldOptionsComposite, SWT.RADIO);
            // All Fields starts selected. Pressing Select Fields switches to Selected Fields only
            // if the picker is confirmed.
            allFieldsButton.setSelection(true);
            allFieldsButton.setText("All Fields");

            selectedFieldsButton = new Button(fieldOptionsComposite, SWT.RADIO);
            selectedFieldsButton.setText("Selected Fields");

            Button selectFieldsButton = new Button(fieldOptionsComposite, SWT.NONE);
            selectFieldsButton.setText("Select Fields");
            selectFieldsButton.addSelectionListener(Utils.createSelectionAdapter(e -> selectFields()));
        }

        if (options.isShowRecords()) {
            
            // Records to Export
            HelpLabel label2 = new HelpLabel(optionsComposite, "Records", null);
            label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

            Composite recordsComposite = new Composite(optionsComposite, SWT.NONE);
            recordsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            recordsComposite.setLayout(new GridLayout(2, false));

            allRecordsButton = new Button(recordsComposite, SWT.RADIO);
            // Labels show the counts passed to the constructor. For example, totalCount 250 gives
            // "All (250) Records in Data Grid".
            allRecordsButton.setText("All (" + totalCount + ") Records in Data Grid");
            allRecordsButton.setSelection(true);

            selectedRecordsButton = new Button(recordsComposite, SWT.RADIO);
            selectedRecordsButton.setText("Selected (" + selectedCount + ") Records");
        }

        // Export To Selection
        HelpLabel label3 = new HelpLabel(optionsComposite, "Export To", null);
        label3.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        Composite targetComposite = new Composite(optionsComposite, SWT.NONE);
        targetComposite.setLayout(new GridLayout(3, false));
        targetComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        if (options.isShowClipboard()) {
            clipboardButton = new Button(targetComposite, SWT.RADIO);
            // This preselection is temporary: initSelections clears every destination radio and
            // reselects the one matching the request.
            clipboardButton.setSelection(true);
            clipboardButton.setText("Clipboard");
            clipboardButton.addSelectionListener(Utils.createSelectionAdapter(e -> {
                updateExportTarget();
            }));
         }
        
        // Always created, so File is the destination whenever Clipboard and Google Sheet are
        // hidden or unselected.
        fileButton = new Button(targetComposite, SWT.RADIO);
        fileButton.setText("File");
        
        fileButton.addSelectionListener(Utils.createSelectionAdapter(e -> {
            updateExportTarget();
        }));
        
        if (LicenseFeatures.instance.isGsheetAllowed()) {
            gsheetButton = new Button(targetComposite, SWT.RADIO);
            gsheetButton.setText("Google Sheet");
            gsheetButton.addSelectionListener(Utils.createSelectionAdapter(e -> {
                updateExportTarget();
            }));
            
        }

        // Panel for file name / gsheet url
        panel = new SubscribedPanel(targetComposite);
        // Spans all three columns of targetComposite so the destination widgets sit below the
        // radio row.
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        // Must run last, because it reads all destination radios and fills panel through
        // updateExportTarget.
        initSelections();

        return optionsComposite;
    }

    private void updateExportTarget() {
        // SWT fires radio selection events on both the button being deselected and the one being
        // selected, so this may run twice per switch. Each run rebuilds from the current radio
        // state, so the result is the same.
        Utils.disposeChildren(panel);
        // Reset after disposal so the Excel listener sees no sheet row and recreates it; a stale
        // disposed reference would block that.
        sheetNameText = null;

        // Google Sheet is checked first, then Clipboard, then File, the same order applyOptions
        // uses to pick the destination.
        if (gsheetButton != null && gsheetButton.getSelection()) {
            gsheetPanel = new GsheetWidget(panel, true);
            gsheetPanel.setSheetName(defaultName);

        } else {
            if (clipboardButton != null && clipboardButton.getSelection()) {
                formatPanel = new ExportFormatPanel(panel, false);

            } else if (fileButton.getSelection()) {
                formatPanel = new ExportFormatPanel(panel, true);
                
                // Sheet name and trim options are shown only for Excel format
                formatPanel.setFormatListener(format -> {
                    if (format == ExportFormat.Excel && sheetNameText==null) {
                        SubscribedPanel sheetNameComposite = new SubscribedPanel(panel, SWT.NONE, 4);
                        sheetNameLabel = new Label(sheetNameComposite, SWT.NONE);
                        sheetNameLabel.setText("Sheet Name");
                        sheetNameText = new Text(sheetNameComposite, SWT.BORDER);
                        sheetNameText.setText(defaultName);
                        
                        trimValuesCheck = new Button(sheetNameComposite, SWT.CHECK);
                        trimValuesCheck.setText("Trim values to Max Length");
                        GridData gd_sheetNameText = new GridData(SWT.LEFT, SWT.TOP, false, false,
                                1, 1);
                        gd_sheetNameText.widthHint = 200;
                        sheetNameText.setLayoutData(gd_sheetNameText);
                    } else if (format != ExportFormat.Excel) {
                        // After disposal, sheetNameText is set to null so applyOptions skips the
                        // Excel sheet settings.
                        Utils.disposeControl(sheetNameText);
                        Utils.disposeControl(sheetNameLabel);
                        Utils.disposeControl(trimValuesCheck);
                        sheetNameText = null;
                    }
                    
                    // Both composites are laid out again because adding or removing the row
                    // changes the height of the whole options area.
                    panel.layout();
                    optionsComposite.layout();
                });
                
                // The chooser opens in save mode. Its path gets the format's extension later in
                // fileNameWithExtension.
                fileWidget = new FilePathChooser(panel, new FileChooserOptions().setDialogMode(OpenSaveMode.save));
                fileWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
            }

        }
        // The new children get no size until the parent is laid out again.
        panel.layout();
        optionsComposite.layout();
        
    }

    /**
     * Opens a searchable multi-select picker that lists all fields with the current selection
     * ticked. It is reachable only from the button built in the fields row, so
     * selectedFieldsButton exists whenever it runs.
     */
    protected void selectFields() {
        DatatableBuilder builder = new DatatableBuilder<Field>();
        builder.setMultiSelect(true);
        builder.setSearchable(true);
        builder.setItems(fields);
        builder.setSelectedItems(selectedFields);
        builder.setImageFunction(f -> UIResources.getImage("TableViewerColumn.png"));

        SelectionDialog<Field> dialog = new SelectionDialog<Field>(getParentShell(), "Select Fields",
                "Select the fields to be included in the export.", builder);

        int response = dialog.open();
        // JFace returns 0 (OK) when the picker is confirmed. On cancel, both the selection and the
        // radios stay unchanged.
        if (Utils.isZero(response)) {
            selectedFields = dialog.getSelectedItems();
            selectedFieldsButton.setSelection(true);
            allFieldsButton.setSelection(false);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Preview uses its own id and runs showPreview from its own listener, so the dialog stays
        // open.
        createButton(parent, 999, "Preview", false)
                .addSelectionListener(Utils.createSelectionListener(event -> showPreview()));
    }

    /**
     * Builds a preview by configuring the request as OK would, then exporting a small sample to a
     * string and showing it.
     */
    private void showPreview() {
        applyOptions();

        // When All Records is chosen, there is no selected-records supplier, or the selection is
        // empty, all records are used instead.
        List<Record> selectedRecords = allRecordsButton == null || allRecordsButton.getSelection() || this.selectedRecords==null ? allRecords.get() : this.selectedRecords.get();
        // Example: Selected Records is chosen but the selection supplier returns an empty list, so
        // the preview falls back to allRecords.
        List<Record> listRecords = selectedRecords.isEmpty() ? allRecords.get() : selectedRecords;
        // Only the first chunk of ten is previewed. With 25 records, the first 10 are exported.
        List<Record> records = Utils.partition(listRecords, 10).get(0);
        
        // Overrides the supplier that applyOptions just set. OK runs applyOptions again, which
        // restores the full supplier.
        this.exporter.setRecordSupplier(() -> records);
        // NullProgressMonitor means the export reports no progress.
        String output = Exporter.instance.exportToString(this.exporter, new NullProgressMonitor());
        Utils.showInfoWithValue("Export Preview", output);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 400);
    }

    @Override
    protected void okPressed() {
        // Do validations
        if (!validateInput()) {
            return;
        }

        // Set the options into exporter and return
        applyOptions();

        super.okPressed();
    }

    /**
     * Only the File destination is checked: a blank path sets an error, moves focus to the chooser
     * and keeps the dialog open.
     */
    private boolean validateInput() {
        if (fileButton.getSelection()) {
            if (Dtils.isBlank(fileWidget.getPath())) {
                setErrorMessage("Please specify File path to save the exported file");
                fileWidget.setFocus();
                return false;
            }
        }

        if (gsheetButton!=null && gsheetButton.getSelection()) {
        }

        return true;
    }

    /**
     * Order matters. The destination must be set before the blocks that read getDestination. The
     * format must be set before the file path, because the extension is derived from
     * exporter.getFormat().
     */
    private void applyOptions() {
        // A null radio means its row was hidden, which counts as All.
        if (allFieldsButton == null || allFieldsButton.getSelection()) {
            this.exporter.setColumns(fields);
        } else {
            this.exporter.setColumns(selectedFields);
        }

        if (allRecordsButton == null || allRecordsButton.getSelection()) {
            // All Records
            this.exporter.setRecordSupplier(allRecords);
        } else {
            // Selected Records
            this.exporter.setRecordSupplier(selectedRecords);
        }

        if (clipboardButton != null && clipboardButton.getSelection()) {
            // clipboard options
            this.exporter.setDestination(ExportDestination.clipboard);

        } else if (gsheetButton!=null && gsheetButton.getSelection()) {
            // Send to GSheet
            this.exporter.setDestination(ExportDestination.gsheet);

        } else {
            // Send to File
            this.exporter.setDestination(ExportDestination.file);
        }

        // Google Sheet has no format panel, so the format and delimiter settings are taken only
        // for clipboard and file.
        if (this.exporter.getDestination().isClipboard() || this.exporter.getDestination().isFile()) {
            this.exporter.setFormat(formatPanel.getSelectedFormat());
            this.exporter.setDelimiter(formatPanel.getDelimiter());
            this.exporter.setLineSeparator(formatPanel.getSelectedLineSeparator());
        }

        if (this.exporter.getDestination().isClipboard()) {
            // Clearing the path ensures a clipboard export never carries a path left by an earlier
            // file choice.
            this.exporter.setFilePath(null);
        } else if (this.exporter.getDestination().isGsheet()) {
            this.exporter.setDataAccount(gsheetPanel.getAccount());
            this.exporter.setGsheetTabName(gsheetPanel.getSheetName());
            this.exporter.setGsheetTitle(gsheetPanel.getSpreadsheetTitle());
            this.exporter.setGsheetId(gsheetPanel.getUrl());
        } else {
            this.exporter.setFilePath(fileNameWithExtension(exporter.getFormat(), fileWidget.getPath()));
        }

        // For a Google Sheet destination the format was not set above, so this test sees whatever
        // format the request already had. A blank sheet name falls back to defaultName.
        if (exporter.getFormat().isExcel() && sheetNameText != null) {
            this.exporter.setExcelSheetName(Dtils.firstNotBlank(sheetNameText.getText(), defaultName));
            this.exporter.setTrimToMaxLength(trimValuesCheck.getSelection());
        }
    }

    /**
     * folder is actually the full path from the chooser. The suffix is a dot plus the text after
     * the last dot of the format's extension: an extension of "*.csv" gives ".csv".
     */
    private String fileNameWithExtension(ExportFormat format, String folder) {
        String fileName = Dtils.ensureSuffix(folder, "." + StringUtils.substringAfterLast(format.getExtension(), "."));
        return fileName;
    }

    /**
     * Programmatic setSelection on an SWT radio does not clear its siblings, so all destination
     * radios are cleared first. When the request's destination has no visible button, File is
     * selected instead.
     */
    private void initSelections() {
        ExportDestination dest = this.exporter.getDestination();

        if (clipboardButton!=null) clipboardButton.setSelection(false);
        if (gsheetButton!=null) gsheetButton.setSelection(false);
        fileButton.setSelection(false);

        if (dest.isClipboard() && clipboardButton != null) {
            clipboardButton.setSelection(true);
        } else if (dest.isGsheet() && gsheetButton != null) {
            gsheetButton.setSelection(true);
        } else {
            fileButton.setSelection(true);
        }
        // Builds the destination panel for whichever radio ended up selected.
        updateExportTarget();
    }

    /**
     * Returns the same request passed in, updated by applyOptions after OK or Preview.
     */
    public ExportRequest getExporter() {
        return exporter;
    }

}
