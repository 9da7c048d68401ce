/*
 * A dialog that shows a license-related message in a read-only code editor, with a Wrap Text
 * checkbox and, when details text exists, a Details checkbox. createDialogArea sets up a
 * two-column grid and calls createMessageArea, which builds the editor and checkboxes from
 * scratch. The package-private fields detailsShown, wrapText, messageArea and wrapButton are
 * shared with DetailsToggleListener and WrapTextListener. Toggling wrap rebuilds the whole area,
 * while toggling details only swaps the text chosen by getDisplayedMessage.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class ErrorMessageDialog extends BaseDialog2 {

    
    private String message;
    private String details;

    CodeEditor messageArea;
    
    private Button detailsButton;
    
    boolean detailsShown = false;
    
    private Composite contentArea;
    private boolean isError;

    boolean wrapText = true;

    Button wrapButton;
    public ErrorMessageDialog(Shell parentShell, String message) {
        // The public path passes isError false and details null, so the editor keeps its default
        // foreground and no Details checkbox is built.
        this(parentShell, false, message, null);
    }

    private ErrorMessageDialog(Shell parentShell, boolean isError, String message, String details) { 
        super(parentShell, "MessageDisplayDialog", false);
        this.isError = isError;
        this.message = message;
        this.details = details;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/access_wizban.png"));
        contentArea = (Composite) super.createDialogArea(parent);

        GridLayout grid = (GridLayout) contentArea.getLayout();
        // Two columns let the editor span the full width while the checkboxes sit side by side on
        // the row beneath it.
        grid.numColumns=2;
        grid.marginWidth = 5;
        grid.marginHeight = 5;

        createMessageArea(contentArea);

        setTitle("Realfire License Message");
        return contentArea;
    }

    private void createMessageArea(Composite area) {
        // Disposing the old children first lets toggleWrap call this again without stacking a
        // second editor and second set of checkboxes in the area.
        Utils.disposeChildren(area);

        messageArea = new CodeEditor(area, wrapText, true, false, true);
        messageArea.setBackground(UIResources.getColorWidgetBg());
        if(isError) {
            messageArea.setForeground(UIResources.getColorErrorFg());
        }
        messageArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        messageArea.setText(getDisplayedMessage());
        
        if(details != null) {
            detailsButton = new Button(area, SWT.CHECK);
            detailsButton.setText("Details");
            detailsButton.setSelection(detailsShown);
            detailsButton.addSelectionListener(new DetailsToggleListener(this));
        }

        wrapButton = new Button(area, SWT.CHECK);
        wrapButton.setText("Wrap Text");
        wrapButton.setSelection(wrapText);
        wrapButton.addSelectionListener(new WrapTextListener(this));

        // A deep relayout is needed because the widgets were recreated after the area had already
        // been laid out.
        area.layout(true, true);
    }

    /**
     * Details win when shown; otherwise a null or blank message such as "  " falls through to the
     * generic fallback text.
     */
    final String getDisplayedMessage() {
        if(this.detailsShown) {
            return this.details;
        } else if(StringUtils.isNotBlank(this.message)) {
            return this.message;
        } else {
            return "Error while processing the request";
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, "Close", true);
        
        // Both extra buttons share id 999, which buttonPressed ignores, so they act only through
        // their selection listeners and never close the dialog.
        Button compareEditions = createButton(parent, 999, "Compare Editions", false);
        compareEditions.addSelectionListener(new CompareEditionsListener(this));

        Button upgrade = createButton(parent, 999, "Upgrade", false);
        upgrade.addSelectionListener(Utils.createSelectionAdapter((e) -> Utils.openUrl(UrlConstants.INSTANCE.getBuyUrl())));
    }
    
    /**
     * Flips the flag first, because createMessageArea reads wrapText when it builds the editor.
     */
    protected void toggleWrap() {
        this.wrapText = !wrapText;
        createMessageArea(contentArea);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.CLOSE_ID) {
            // Close goes through okPressed, so the dialog ends with the OK return code.
            super.okPressed();
        }
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 300);
    }

}
