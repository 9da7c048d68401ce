/*
 * Wraps a FieldSelector in a resizable OK/Cancel dialog and hands back what the user picked. The
 * constructor routes the selector's done callback to OK. createDialogArea builds the selector for
 * the given object and words the title from the multiple option. okPressed checks the selection
 * before copying the fields and object details into the fields that the getters read after the
 * dialog closes.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FieldPickerDialog extends BaseDialog2 {

    private SalesforceConnection connection;

    private SobjectDetails sobjectDetails;

    private FieldPickerOptions options;

    private List<String> selectedFields;

    private FieldSelector fieldSelector;

    public FieldPickerDialog(Shell parentShell, SalesforceConnection connection, SobjectDetails sobjectDetails, FieldPickerOptions options) {
        super(parentShell, "FieldPickerDialog", true);
        this.connection = connection;
        this.sobjectDetails = sobjectDetails;
        this.options = options;

        // Only a missing onDone is filled, so a caller's own callback wins. This writes into the
        // caller's options object, and because okPressed reads fieldSelector, the callback works
        // only after createDialogArea has run.
        if (options.getOnDone() == null) {
            options.setOnDone(this::okPressed);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        fieldSelector = new FieldSelector(container, connection, options);
        fieldSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        fieldSelector.setSobjectDetails(sobjectDetails);

        if (options.isMultiple()) {
            setTitle("Select Fields");
            setMessage("Select one or more Fields and click Ok");
        } else {
            setTitle("Select Field");
            setMessage("Select a Field and click Ok");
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
        return new Point(800, 600);
    }

    @Override
    protected void okPressed() {
        // With nothing ticked, selectCurrentField gets a chance to supply a field before the
        // required check below.
        if (fieldSelector.getSelectedFields().isEmpty()) {
            fieldSelector.selectCurrentField();
        }
        // When a pick is required, an empty selection keeps the dialog open with an error. When
        // the options are optional, an empty list is accepted.
        if (!options.isOptional() && fieldSelector.getSelectedFields().isEmpty()) {
            setErrorMessage("Please select " + (options.isMultiple() ? "one or more Fields" : "a Field") + " and try again.");
            return;
        }
        selectedFields = fieldSelector.getSelectedFields();
        // The selector's object details replace the ones passed in, so getSobjectDetails reports
        // whatever object the selector ended on.
        sobjectDetails = fieldSelector.getSobjectDetails();
        super.okPressed();
    }

    /**
     * Null until OK succeeds, and still null after Cancel.
     */
    public List<String> getSelectedFields() {
        return selectedFields;
    }

    public SobjectDetails getSobjectDetails() {
        return sobjectDetails;
    }
}
