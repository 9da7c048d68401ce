/*
 * Dialog for editing the values of a ClickToEditModel as newline-separated text, along with two
 * checkboxes. createDialogArea builds the editor and checkboxes and then fills them from the model
 * through loadValues. When OK is pressed, okPressed writes the text and checkbox states back into
 * that same model before the dialog closes, so getPicklist afterwards returns the edited model.
 * setPicklist replaces the model and retitles the dialog without refilling the widgets.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;

import java.util.Arrays;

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

public class PicklistEditDialog extends BaseDialog2 {

    private CodeEditor valueList;

    private ClickToEditModel picklist;
    private Button sortButton;
    private Button defaultButton;

    public PicklistEditDialog(Shell parentShell, ClickToEditModel picklist) {
        super(parentShell, "PicklistEditDialog", true);
        // A null model is replaced by an empty one, so loadValues and okPressed never dereference
        // null.
        this.picklist = Dtils.firstNotNull(picklist, new ClickToEditModel());
        setHelpAvailable(false);
    }

    /**
     * Create contents of the dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Picklist Values");

        Composite container = (Composite) super.createDialogArea(parent);

        Composite composite = new Composite(container, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label label = new Label(composite, SWT.NONE);
        label.setText("Values");

        new Label(composite, SWT.NONE);

        // The editor spans both grid columns and grows with the dialog. The empty label above
        // fills the second column beside "Values".
        valueList = new CodeEditor(composite, true, false, false, true);
        valueList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        sortButton = new Button(composite, SWT.CHECK);
        sortButton.setText("Sort Values");

        defaultButton = new Button(composite, SWT.CHECK);
        defaultButton.setText("Set First Value as Default");

        // This must run after all three widgets exist, because loadValues writes into each of
        // them.
        loadValues();

        return container;
    }

    private void loadValues() {
        valueList.setText(Dtils.join(picklist.getValues(), "\n"));
        // The "Set First Value as Default" box mirrors the model's required flag, and "Sort
        // Values" mirrors its multi-select flag. okPressed writes them back the same way.
        defaultButton.setSelection(picklist.getRequired());
        sortButton.setSelection(picklist.getMultiSelect());
    }

    @Override
    protected void okPressed() {
        // String.split drops trailing empty strings but keeps inner blank lines, and empty text
        // (null from getText2) gives an empty list. Arrays.asList returns a fixed-size list.
        String text = valueList.getText2();
        picklist.setValues(text == null ? Arrays.<String>asList() : Arrays.asList(text.split("\n")));
        picklist.setRequired(defaultButton.getSelection());
        picklist.setMultiSelect(sortButton.getSelection());
        // The model is updated before super.okPressed(), so its values are set by the time the
        // dialog closes with OK.
        super.okPressed();
    }

    public ClickToEditModel getPicklist() {
        return picklist;
    }

    /**
     * Create contents of the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    public void setPicklist(ClickToEditModel picklist) {
        this.picklist = Dtils.firstNotNull(picklist, new ClickToEditModel());
        updateTitle();
    }

    private void updateTitle() {
        // Appends the model's string form unless Dtils.isBlank treats the model as blank.
        setTitle("Picklist Values" + (Dtils.isBlank(picklist) ? "" : " - " + picklist));
    }

}
