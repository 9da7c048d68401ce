/*
 * Collects the settings for a schema report and starts the report in the background.
 * createDialogArea builds the connection combo, the object picker, the save-path chooser and the
 * option checkboxes. The two column buttons open selection dialogs that replace the objectColumns
 * or fieldColumns list and store the chosen names in Preferences. On Generate, okPressed validates
 * the input and copies every widget value into a SchemaReportExcelOptions. It then passes the
 * connection, object names, path and options to SchemaReportGenerator inside
 * connection.runWithProgress, and the dialog closes.
 */
package com.raldefen.realfire.internal.schemareport;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.SelectionDialog;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerFilter;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.model.SchemaMetadataService;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.schemareport.model.SchemaReportExcelOptions;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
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

public class SchemaReportDialog extends BaseDialog2 {
	/**
	 * The object picker is first built against this value. okPressed later replaces it with the
	 * combo's current choice, so the report uses whatever org is selected when Generate is
	 * clicked.
	 */
	private SalesforceConnection connection;
	/**
	 * Both column lists start as every column the metadata service offers, so a report generated
	 * without opening either column dialog sends all column names.
	 */
	private List<Field> objectColumns = SchemaMetadataService.instance.getObjectColumns();
	private List<Field> fieldColumns = SchemaMetadataService.instance.getFieldColumns();
	private ConnectionCombo connectionSelector;
	private ObjectPicker objectPicker;

	private Button refreshDetailsButton;
	private Button picklistValuesButton;
	private Button singleFieldsSheetButton;
	private Button standardFieldsButton;
	private Button systemFieldsButton;
	private Button customFieldsButton;
	private Button packagedAppsButton;
	private Button singlePicklistSheetButton;
	private FilePathChooser savePathPicker;
	private Label fieldsSheetHintLabel;
	private Label picklistSheetHintLabel;
	
	public SchemaReportDialog(Shell parentShell, SalesforceConnection connection) {
		super(parentShell, SchemaReportDialog.class.getSimpleName(), true, true);
		this.connection = connection;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 400);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Select the objects which to be included in the report, select applicable options and then click Generate. Once clicked, dialog will close, report will be generated in background and confirmation will be shown when complete.");
		setTitle("Schema Report (Excel)");
		Composite parentComp = (Composite) super.createDialogArea(parent);

		Composite comp = new Composite(parentComp, SWT.NONE);
		// Two-column grid: each HelpLabel fills the left cell and its widget fills the right cell.
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		new HelpLabel(comp, "Connection", "Connection whose objects to be exported");
		connectionSelector = new ConnectionCombo(comp, connection);
		// Changing the connection points the object picker at the newly selected connection, so
		// the objects listed match that org.
		connectionSelector.setSelectionListener(t -> refreshObjectPicker());
		
		new HelpLabel(comp, "Objects", "Select the objects whose details and fields needs to be exported.");
		objectPicker = new ObjectPicker(comp, connection, new ObjectPickerFilter());
		objectPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		new HelpLabel(comp, "Save As", "Select the path where the generated report needs to be saved to.");
		savePathPicker = new FilePathChooser(comp, new FileChooserOptions().setSelectionMode(PathTarget.file).setDialogMode(OpenSaveMode.save));
		savePathPicker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		new HelpLabel(comp, "Options", null);
		Composite optionsComp = new Composite(comp, SWT.NONE);
		// Three cells per row. The empty Labels fill unused cells so the next widget starts a new
		// row. Row 1 is the two column buttons plus a filler, row 2 is standard/custom/system, row
		// 3 is packaged/single-sheet plus a filler, and then come the separators.
		GridLayout gl = new GridLayout(3, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		optionsComp.setLayout(gl);
		optionsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				
		//opens dialog to select Object columns to be included
		Button objectColumnsLink = new Button(optionsComp, SWT.PUSH);
		objectColumnsLink.setText("Object Columns");
		objectColumnsLink.addSelectionListener(UiHelper.onSelection(sel -> editObjectColumns()));

		//opens dialog to select Field columns to be included
		Button fieldColumnsLink = new Button(optionsComp, SWT.PUSH);
		fieldColumnsLink.setText("Field Columns");
		fieldColumnsLink.addSelectionListener(UiHelper.onSelection(sel -> editFieldColumns()));
		// Filler for the third cell of the first options row.
		new Label(optionsComp, SWT.NONE);

		standardFieldsButton = new Button(optionsComp, SWT.CHECK);
		standardFieldsButton.setText("Include Standard Fields");
		standardFieldsButton.setSelection(true);
				
		customFieldsButton = new Button(optionsComp, SWT.CHECK);
		customFieldsButton.setText("Include Custom Fields");
		customFieldsButton.setSelection(true);
				
		systemFieldsButton = new Button(optionsComp, SWT.CHECK);
		systemFieldsButton.setText("Include System Fields");
		systemFieldsButton.setToolTipText("If checked, System Fields (CreatedDate, CreatedById etc.,) will be included in the report.");
		
		packagedAppsButton = new Button(optionsComp, SWT.CHECK);
		packagedAppsButton.setText("Include Packaged Apps Fields");
		packagedAppsButton.setToolTipText("If checked, fields from installed Packaged Apps will be included in the report.");
				
		singleFieldsSheetButton = new Button(optionsComp, SWT.CHECK);
		singleFieldsSheetButton.setText("All Fields in single Sheet");
		singleFieldsSheetButton.setToolTipText("If checked, all Fields of all Objects will be exported in a single Excel sheet. Otherwise, new sheet will be created for each Object.");
		
		// Fills the third cell after packaged-apps and single-sheet, so the separator below starts
		// on its own row and spans all three cells.
		new Label(optionsComp, SWT.NONE);
		fieldsSheetHintLabel = new Label(optionsComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		fieldsSheetHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
				
		picklistValuesButton = new Button(optionsComp, SWT.CHECK);
		picklistValuesButton.setText("Include Picklist values");
		picklistValuesButton.setSelection(true);
		
		singlePicklistSheetButton = new Button(optionsComp, SWT.CHECK);
		// Spans two cells so the picklist row is complete and the next separator starts a fresh
		// row.
		singlePicklistSheetButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		singlePicklistSheetButton.setText("All Picklist Values in single sheet");
		singlePicklistSheetButton.setToolTipText("If checked, all Picklist Values of all Objects will be exported in a single Excel sheet. Otherwise, new sheet will be created for each Object.");
				
		picklistSheetHintLabel = new Label(optionsComp, SWT.SEPARATOR | SWT.HORIZONTAL);
		picklistSheetHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		refreshDetailsButton = new Button(optionsComp, SWT.CHECK);
		refreshDetailsButton.setText("Refresh details from Server");
		refreshDetailsButton.setToolTipText("If checked, details of selected Objects will be fetched from Server before generating report. Use this option if you think Object details might have been updated in server.");
		
		// Two fillers complete the last row after the refresh checkbox.
		new Label(optionsComp, SWT.NONE);
		new Label(optionsComp, SWT.NONE);

		return parentComp;
	}
	
	private void refreshObjectPicker() {
		// Only the picker's data source changes here; the connection field itself is updated in
		// okPressed.
		objectPicker.setConnection(connectionSelector.getSelectedConnection());
	}
	
	/**
	 * Shows a multi-select table of all object columns, preselecting those whose names are found
	 * in Preferences. Cancel leaves both the list and the stored names unchanged. OK replaces
	 * objectColumns and stores the chosen names.
	 */
	private void editObjectColumns() {
		DatatableBuilder<Field> objectColumnEditor = new DatatableBuilder<>();
		objectColumnEditor.setItems(Dtils.listOf(SchemaMetadataService.instance.getObjectColumns()));
		objectColumnEditor.setMultiSelect(true);
		List<String> selectedColumnNames = Preferences.getList("schemaExcelReport.selectedFieldColumns");
		// Stored names that no longer match a column are simply dropped from the preselection.
		List<Field> selectedColumns = objectColumnEditor.getItems().stream().filter(col -> selectedColumnNames.contains(col.getName())).collect(Collectors.toList());
		objectColumnEditor.setSelectedItems(selectedColumns);
		
		SelectionDialog<Field> dialog = new SelectionDialog<>(
				UiHelper.getShell(),
				"Object Columns", 
				"Select list of columns to includes for each of Object. If none are selected then all columns are included.",
				objectColumnEditor);
		
		// A result other than OK returns before anything is changed.
		if (!UiHelper.isOk(dialog.open())) return;
		objectColumns = dialog.getSelectedItems();
		// An empty selection means all columns. Unticking everything therefore stores every column
		// name, and the next open shows all of them preselected.
		if (objectColumns.isEmpty()) objectColumns = objectColumnEditor.getItems();
		
		Preferences.setList("schemaExcelReport.selectedFieldColumns", 
				objectColumns.stream().map(c -> c.getName()).collect(Collectors.toList()));
	}
	
	/**
	 * Works the same way as editObjectColumns, but for the field columns and the fieldColumns
	 * list.
	 */
	private void editFieldColumns() {
		DatatableBuilder<Field> fieldColumnEditor = new DatatableBuilder<>();
		fieldColumnEditor.setItems(SchemaMetadataService.instance.getFieldColumns());
		fieldColumnEditor.setMultiSelect(true);
		List<String> selectedColumnNames = Preferences.getList("schemaExcelReport.selectedObjectColumns");
		List<Field> selectedColumns = fieldColumnEditor.getItems().stream().filter(col -> selectedColumnNames.contains(col.getName())).collect(Collectors.toList());
		fieldColumnEditor.setSelectedItems(selectedColumns);
		
		SelectionDialog<Field> dialog = new SelectionDialog<>(
				UiHelper.getShell(),
				"Field Columns", 
				"Select list of columns to includes for each of Field. If none are selected then all columns are included.",
				fieldColumnEditor);
		
		if (!UiHelper.isOk(dialog.open())) return;
		fieldColumns = dialog.getSelectedItems();
		// Same rule: choosing nothing falls back to every field column.
		if (fieldColumns.isEmpty()) fieldColumns = fieldColumnEditor.getItems();
		
		Preferences.setList("schemaExcelReport.selectedObjectColumns", 
				fieldColumns.stream().map(c -> c.getName()).collect(Collectors.toList()));
	} 
		
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button is relabelled Generate, so clicking it runs okPressed.
		createButton(parent, IDialogConstants.OK_ID, "Generate", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		// On invalid input, returning early keeps the dialog open with the error message that
		// isInputValid set.
		if (!isInputValid()) return;
		SchemaReportExcelOptions options = new SchemaReportExcelOptions();
		options.setSingleFieldsSheet(singleFieldsSheetButton.getSelection());
		options.setIncludePicklistValues(picklistValuesButton.getSelection());
		options.setSinglePicklistValuesSheet(singlePicklistSheetButton.getSelection());
		options.setRefreshDetails(refreshDetailsButton.getSelection());
		// Only column names are passed on; the generator matches them against the metadata
		// service's columns by name.
		options.setFieldColumns(Dtils.mapValues(fieldColumns, c -> c.getName()));
		options.setObjectColumns(Dtils.mapValues(objectColumns, c -> c.getName()));
		options.setIncludeCustomFields(customFieldsButton.getSelection());
		options.setIncludeNonLocalOrgFields(packagedAppsButton.getSelection());
		options.setIncludeStandardFields(standardFieldsButton.getSelection());
		options.setIncludeSystemFields(systemFieldsButton.getSelection());
		
		// These values are read on the UI thread now, because the background task runs after the
		// dialog has closed and its widgets are gone.
		List<String> objectNames = objectPicker.getSelectedObjects();
		String outputPath = savePathPicker.getPath();
		connection = connectionSelector.getSelectedConnection();
		
		//runs in background and shows a notification when done
		connection.runWithProgress("Generating Excel Schema Report...", m -> {
			// UNKNOWN gives an indeterminate progress bar, since the number of steps is not
			// counted up front.
			m.beginTask("", IProgressMonitor.UNKNOWN);
			try {
				File reportFile = SchemaReportGenerator.instance.generate(connection, objectNames, outputPath, options, m);
				// A null file means the monitor was already cancelled, so no notification is
				// shown.
				if (reportFile != null) 
					ActionsManager.INSTANCE.showFileActions(
							reportFile, 
							"Schema Report Excel Generated", 
							"Schema Report Excel generation completed. Output file is available at " + reportFile.getAbsolutePath());
			} catch (Exception e) {
				// Failures are reported in an error dialog with the exception message, instead of
				// escaping the background task.
				UiHelper.showError("Error generating Schema Report Excel. " + e.getMessage(), e);
			}
		});
			
		// Closes the dialog as soon as the task has been handed off, as the message set in
		// createDialogArea tells the user.
		super.okPressed();
	}
	
	/**
	 * Checks run in order and the first failure sets its own message. For example, with no objects
	 * and no path, only the objects message appears.
	 */
	private boolean isInputValid() {
		if (objectPicker.getSelectedObjects().isEmpty()) {
			setErrorMessage("Please select one or more Objects and try again");
			return false;
		}
		
		// isBlank catches both a missing path and one made only of spaces.
		if (Dtils.isBlank(savePathPicker.getPath())) {
			setErrorMessage("Please select the Excel file to save the report as");
			return false;
		}
		
		return true;
	}
	
}
