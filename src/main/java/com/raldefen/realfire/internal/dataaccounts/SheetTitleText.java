/*
 * Text field that shows the title of a Google spreadsheet. setSource stores an account name and
 * spreadsheet id and starts a background job. The job finds the account in AccountRegistry, opens
 * the spreadsheet with its credentials, and writes the title back on the UI thread. When not
 * editable, the field is read-only and takes the widget background colour.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.Gsheet;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SheetTitleText extends Text {

    private String accountName;
    private String spreadsheetId;

    private boolean editable;

    public SheetTitleText(Composite parent, boolean editable) {
        super(parent, editable ? SWT.BORDER : SWT.BORDER | SWT.READ_ONLY);

        this.editable = editable;
        if(!editable) {
            setBackground(UIResources.getColorWidgetBg());
        }
        
        
        GridData gridData = Utils.grabHorizontalGridData();
        setLayoutData(gridData);
    }

    public void setSource(String accountName, String spreadsheetId) {
        this.accountName = accountName;
        this.spreadsheetId = spreadsheetId;
        

        refreshTitle();
    }

    private void refreshTitle() {
        // If the account or id is missing, a read-only field is cleared, but an editable one keeps
        // the user's text.
        if (Dtils.isBlank(spreadsheetId) || Dtils.isBlank(accountName)) {
            if (!editable) {
                setText("");
            }
            return;
        }
        // The earlier text is saved so the field can show it again if the lookup fails.
        String tmp = getText();
        setText("Refreshing...");

        Utils.createJob("Refreshing Google Sheet Title...", m -> {
            try {
                DataAccount da = AccountRegistry.instance.findByName(accountName);
                // An unknown account restores the previous text.
                if (da == null) {
                    Utils.runInUiThread(() -> {
                        setText(tmp);
                    });
                    return;
                }

                // try-with-resources closes the Gsheet once the title has been read.
                try (Gsheet gsheet = new Gsheet(GoogleAuthService.instance.getCredentials(da.getName(), da.getId()), spreadsheetId, null, false)) {
                    String title = gsheet.getSpreadsheetTitle();
                    Utils.runInUiThread(() -> {
                        setText(title);
                    });
                }
            }catch(Exception ex) {
                Utils.runInUiThread(() -> {
                    setText(tmp);
                });
            }
        });
        
    }

    /**
     * Left empty so that SWT allows this Text subclass.
     */
    @Override
    protected void checkSubclass() {
    }
}
