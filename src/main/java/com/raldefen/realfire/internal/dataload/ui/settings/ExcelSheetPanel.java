/*
 * Edits the sheet name used when output goes to an .xlsx file, kept under the excel_sheet_name key
 * of the shared properties. The constructor builds a label and an editable combo, then fills the
 * combo text from the stored value, and saveSettings writes the combo text back. refreshSheetNames
 * is called separately with a file path and replaces the dropdown entries with the sheets found in
 * that file. The choices therefore come from the file, while the saved value is whatever text the
 * combo holds.
 */
package com.raldefen.realfire.internal.dataload.ui.settings;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.common.excel.ExcelStreamReader;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelSheetPanel extends SettingsPanel {
	private static final Logger log = LoggerFactory.getLogger(ExcelSheetPanel.class);
	private Combo cmbSheetName;
	
	public ExcelSheetPanel(Composite parent, PropertiesBase<?> source, Runnable linkListener, Consumer<StatusMessage> errorConsumer) {
		super(parent, source, linkListener, errorConsumer);
		this.props = source;
		
		setLayout(new GridLayout(2, false));
		
		new HelpLabel(this, "Excel: Sheet Name", "If specified file is excel file (ends with .xlsx), then you can specify the sheet name thta should be used to output the records. It can be blank and if so, default value will be used.");
		cmbSheetName = new Combo(this, SWT.BORDER);
		GridData gdText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdText.widthHint = 250;
		cmbSheetName.setLayoutData(gdText);
		
		loadSheetName();
	}

	private void loadSheetName() {
		// A missing key shows as an empty combo rather than null text.
		cmbSheetName.setText(Dtils.emptyIfNull(props.getString("excel_sheet_name")));
	}

	@Override
	protected void saveSettings() {
		props.setString("excel_sheet_name", cmbSheetName.getText());
	}
	
	@Override
	public boolean isValid() {
		// Always true, so a blank sheet name is accepted.
		return true;
	}

	@SneakyThrows
	public void refreshSheetNames(String filePath) {
		// Each of these empties the dropdown and leaves the typed text untouched: a null path, a
		// name not ending in .xlsx (case is ignored, so Data.XLSX passes), or a path that
		// Dtils.isValidFile rejects.
		if(filePath == null || ! StringUtils.endsWithIgnoreCase(filePath, ".xlsx") || !Dtils.isValidFile(filePath)) {
			cmbSheetName.setItems(UiHelper.toItems(new ArrayList<>()));
			return;
		}

		try(ExcelStreamReader reader = new ExcelStreamReader(new File(filePath));) {
			cmbSheetName.setItems(UiHelper.toItems(reader.getSheetNames()));
		} catch (Exception ex) {
			// The typed name is saved before setItems and restored after it, so a read failure
			// shows a single error entry without losing the user's value.
			String currentText = cmbSheetName.getText();
			cmbSheetName.setItems(new String[] {"Error reading the Sheet Names"});
			cmbSheetName.setText(currentText);
			log.error("Exception reading the Sheet Names from file " + filePath + ". " + ex.getMessage(), ex);
			return;
		}
		// Any non-empty list of sheet names replaces the current text with its first item. An
		// empty list skips this step.
		if (cmbSheetName.getItems().length > 0) {
			cmbSheetName.setText(cmbSheetName.getItem(0));
		}
	}
}
