/*
 * Wraps ExecutionHistoryComposite in a dialog for picking one history item of a given script type.
 * Opening a row in the table calls okPressed, the same path as the Select button. okPressed
 * refuses to close until the composite reports a selected item. After the dialog closes through
 * OK, getSelectedItem returns that item; otherwise it stays null.
 */
package com.raldefen.realfire.internal.view.executionhistory;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExecutionHistoryDialog extends BaseDialog2
{
    private ExecutionHistoryComposite historyComposite;
    private ExecutionHistoryItem selectedItem;
    private ScriptType scriptType;

    public ExecutionHistoryDialog(Shell parentShell, ScriptType scriptType)
    {
        super(parentShell, "ExecutionHistoryDialog", true);
        this.scriptType = scriptType;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        setTitle("Execution History");
        Composite area = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        container.setLayout(Utils.createGridLayout(1, 5, 5));

        // The callback ignores the item it receives and calls okPressed, which reads the selection
        // again from the composite.
        historyComposite = new ExecutionHistoryComposite(container, scriptType, item -> okPressed());
        historyComposite.setLayoutData(Utils.fillGridData());

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        Button select = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // The button keeps OK_ID, so pressing it still runs okPressed; only its label changes.
        select.setText("Select");
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize()
    {
        // Starting size in pixels, width then height.
        return new Point(1060, 518);
    }

    @Override
    protected void okPressed()
    {
        ExecutionHistoryItem selection = historyComposite.getSelectedItem();
        // With no selection the dialog stays open and shows an error instead of closing.
        if (selection == null)
        {
            setErrorMessage("Please select an item and try again");
            return;
        }

        selectedItem = selection;
        super.okPressed();
    }

    public ExecutionHistoryItem getSelectedItem()
    {
        return selectedItem;
    }

}
