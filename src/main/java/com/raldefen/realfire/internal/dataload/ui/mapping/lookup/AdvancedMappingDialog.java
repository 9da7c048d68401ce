/*
 * Builds a two-column form of labelled controls for one mapping entry's fields, types, formats and
 * formulas, fills it from the entry, and writes the values back only when OK passes the
 * output-field check. createDialogArea creates every control before it calls loadEntry, because
 * loadEntry sets the text of each one. The field combos list the given names but also accept a
 * typed name. The type combos are read-only and start with a blank item that stands for no type.
 * Cancel never reaches saveEntry, so the entry stays as it was.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.lookup;

import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the fields, types, formats and formulas of one mapping entry in place; the entry changes
 * only when OK is pressed.
 */
public class AdvancedMappingDialog extends BaseDialog2 {
	/**
	 * The caller's own object; saveEntry writes straight into it, so the caller sees the edits
	 * once OK succeeds.
	 */
	private DataloadMappingEntry entry;
	private List<Field> inputFields;
	private List<Field> outputFields;

	private Combo inputFieldCombo;
	private Combo inputTypeCombo;
	private Text inputFormatsText;
	private Text defaultFormulaText;
	private Text transformFormulaText;
	private Combo outputFieldCombo;
	private Combo outputTypeCombo;
	private Text outputFormatsText;

	public AdvancedMappingDialog(Shell parentShell, DataloadMappingEntry entry, List<Field> inputFields, List<Field> outputFields) {
		super(parentShell, "AdvancedMappingDialog", true);
		this.entry = entry;
		this.inputFields = Utils.nonNullList(inputFields);
		this.outputFields = Utils.nonNullList(outputFields);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Advanced Mapping");
		setMessage("Set field types, formats and formulas of the mapping entry and click Ok");
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		new HelpLabel(container, "Input Field", "Field read from the input source");
		// Each control is created right after its label so that the two fill one row of the
		// two-column grid.
		inputFieldCombo = fieldCombo(container, inputFields);
		new HelpLabel(container, "Input Type", "Type the input value is parsed as. Blank means text");
		inputTypeCombo = typeCombo(container);
		new HelpLabel(container, "Input Formats", "Comma separated formats used to parse input values, ex: dates");
		inputFormatsText = text(container, SWT.BORDER);
		new HelpLabel(container, "Default Formula", "Formula giving the value when the input value is blank");
		defaultFormulaText = text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		new HelpLabel(container, "Transform Formula", "Formula applied to the input value before it is written");
		transformFormulaText = text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		new HelpLabel(container, "Output Field", "Field written to the output");
		outputFieldCombo = fieldCombo(container, outputFields);
		new HelpLabel(container, "Output Type", "Type the value is converted to before it is written. Blank means text");
		outputTypeCombo = typeCombo(container);
		new HelpLabel(container, "Output Formats", "Format used to write output values, ex: dates");
		outputFormatsText = text(container, SWT.BORDER);

		loadEntry();
		return area;
	}

	private Combo fieldCombo(Composite parent, List<Field> fields) {
		Combo combo = new Combo(parent, SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Names are sorted ignoring case, so "name" and "Id" list as "Id", "name". DROP_DOWN still
		// lets the user type a field not in the list.
		combo.setItems(fields.stream().map(Field::getName).sorted(String.CASE_INSENSITIVE_ORDER).toArray(String[]::new));
		return combo;
	}

	private Combo typeCombo(Composite parent) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The blank first item lets a null type be shown and chosen; toType maps it back to null.
		combo.add("");
		Arrays.stream(SfdcFieldType.values()).map(SfdcFieldType::getCode).sorted().forEach(combo::add);
		return combo;
	}

	private Text text(Composite parent, int style) {
		Text text = new Text(parent, style);
		// Multi-line texts fill their cell vertically and take extra height; single-line texts
		// stay centred at their natural height.
		GridData gd = new GridData(SWT.FILL, (style & SWT.MULTI) != 0 ? SWT.FILL : SWT.CENTER, true, (style & SWT.MULTI) != 0, 1, 1);
		// Gives multi-line texts a starting height of 60 pixels so they open taller than one line.
		if ((style & SWT.MULTI) != 0)
			gd.heightHint = 60;
		text.setLayoutData(gd);
		return text;
	}

	private void loadEntry() {
		inputFieldCombo.setText(emptyIfNull(entry.getInput_field()));
		// A null type selects the blank item; otherwise the type's code selects the matching item
		// of the read-only combo.
		inputTypeCombo.setText(entry.getInput_type() == null ? "" : entry.getInput_type().getCode());
		inputFormatsText.setText(emptyIfNull(entry.getInput_formats()));
		defaultFormulaText.setText(emptyIfNull(entry.getDefault_formula()));
		transformFormulaText.setText(emptyIfNull(entry.getTransform_formula()));
		outputFieldCombo.setText(emptyIfNull(entry.getOutput_field()));
		outputTypeCombo.setText(entry.getOutput_type() == null ? "" : entry.getOutput_type().getCode());
		outputFormatsText.setText(emptyIfNull(entry.getOutput_formats()));
	}

	private void saveEntry() {
		// Only field names are trimmed; formats and formulas are stored as typed, spaces included.
		entry.setInput_field(nullIfEmpty(inputFieldCombo.getText().trim()));
		entry.setInput_type(toType(inputTypeCombo.getText()));
		entry.setInput_formats(nullIfEmpty(inputFormatsText.getText()));
		entry.setDefault_formula(nullIfEmpty(defaultFormulaText.getText()));
		entry.setTransform_formula(nullIfEmpty(transformFormulaText.getText()));
		entry.setOutput_field(nullIfEmpty(outputFieldCombo.getText().trim()));
		entry.setOutput_type(toType(outputTypeCombo.getText()));
		entry.setOutput_formats(nullIfEmpty(outputFormatsText.getText()));
	}

	private SfdcFieldType toType(String code) {
		// Only the blank item yields an empty code, since the combo is read-only; every other code
		// comes from SfdcFieldType's own list.
		return code.isEmpty() ? null : SfdcFieldType.fromCode(code);
	}

	@Override
	protected void okPressed() {
		// Uses the same trim as saveEntry, so a name of only spaces is rejected. Returning early
		// keeps the dialog open and the entry unchanged.
		if (outputFieldCombo.getText().trim().isEmpty()) {
			setErrorMessage("Output field cannot be blank");
			return;
		}
		// Saves before super.okPressed, which closes the dialog, so the caller finds the entry
		// already updated.
		saveEntry();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter in a single-line field triggers the output-field
		// check.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(650, 550);
	}

}
