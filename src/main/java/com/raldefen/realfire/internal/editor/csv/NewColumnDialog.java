/*
 * Dialog that collects a name, a position and, for a new column, a default value before a column
 * is added or duplicated in the CSV table. The position combo lists <start> and <end> ahead of the
 * existing column names and preselects the given column when it is one of them. okPressed rejects
 * a blank name, asks for confirmation when the name matches an existing entry, and only then
 * copies the widget values into fields that the getters return after the dialog closes.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewColumnDialog extends BaseDialog2 {
    private Combo positionCombo;
    /**
     * Existing column names with <start> and <end> put in front; columnExists also checks against
     * it.
     */
    private List<String> positions;
    private String originalColumn;

    private Text nameText;
    private String name;
    private Text defaultValueText;
    private String defaultValue;
    private String position;
    private boolean duplicate;

    public NewColumnDialog(Shell parentShell, List<String> positions, String column, boolean duplicate) {
        super(parentShell, "CsvNewColumnDialog", false);
        this.originalColumn = column;
        this.duplicate = duplicate;
        // Copy so that we can add new items to positions like <start>, <end> etc.,
        this.positions = new ArrayList<String>(positions);
        // Index 0 then 1 places <start> first and <end> second, ahead of every column name.
        this.positions.add(0, "<start>");
        this.positions.add(1, "<end>");
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // duplicate decides both the title and, below, whether the default value field is built at
        // all.
        setTitle(duplicate ? "Duplicate Column of " + originalColumn : "New Column");

        Composite container = (Composite) super.createDialogArea(parent);
        Composite composite = new Composite(container, SWT.NONE);
        final GridLayout gridLayout = new GridLayout(2, false);
        composite.setLayout(gridLayout);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);

        Label positionLabel = new Label(composite, SWT.NONE);
        positionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        positionLabel.setText("Position");

        // READ_ONLY limits the choice to the listed items, so the chosen text is <start>, <end> or
        // an existing column name.
        positionCombo = new Combo(composite, SWT.READ_ONLY);
        positionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        positionCombo.setItems(positions.toArray(new String[positions.size()]));

        // Falls back to <end> when the given column is not in the list, for example when it is
        // null.
        if (positions.contains(originalColumn))
            positionCombo.setText(originalColumn);
        else
            positionCombo.setText("<end>");

        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        nameLabel.setText("Name *");

        nameText = new Text(composite, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        if (!duplicate) {
            Label defaultLabel = new Label(composite, SWT.NONE);
            defaultLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
            defaultLabel.setText("Default Value");

            defaultValueText = new Text(composite, SWT.BORDER);
            defaultValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        }

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(472, 259);
    }

    @Override
    protected void okPressed() {
        // Returning without calling super.okPressed keeps the dialog open with the error shown.
        if (Dtils.isBlank(nameText.getText())) {
            setErrorMessage("Name is required");
            return;
        }

        if (columnExists(nameText.getText())) {
            boolean yes = Utils.askQuestion("Column Exists",
                    "Specified column " + nameText.getText() + " already exists in the file. Do you still want to add it?");
            if (!yes)
                return;
        }
        // Values are copied out here because the widgets are disposed once the dialog closes;
        // until OK succeeds the getters return null.
        position = positionCombo.getText();
        // In duplicate mode defaultValueText was never created, so defaultValue stays null.
        if (!duplicate)
            defaultValue = defaultValueText.getText();
        name = nameText.getText();
        super.okPressed();
    }

    private boolean columnExists(String column) {
        // An exact match on the trimmed name or a case-insensitive match on the name as typed
        // counts, so "Name" matches an existing "name", and "<end>" counts too because the list
        // holds the special entries.
        if (positions.contains(column.trim()))
            return true;
        else
            return positions.stream().filter(f -> f.equalsIgnoreCase(column)).findAny().isPresent();
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getPosition() {
        return position;
    }
}
