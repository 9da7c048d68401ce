/*
 * Combo that lists the sheet names of a Google spreadsheet. setSource stores the account name and
 * spreadsheet URL and starts a background job. The job looks up the account in AccountRegistry,
 * reads the spreadsheet's sheets with its credentials, and puts their names into the list on the
 * UI thread, keeping whatever text was shown.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.GsheetUtils;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class SheetNameCombo extends Combo {

    private String accountName;
    private String spreadsheetUrl;

    private boolean editable;

    public SheetNameCombo(Composite parent, boolean editable) {
        super(parent, editable ? SWT.BORDER : SWT.BORDER);

        this.editable = editable;

        GridData gridData = new GridData();
        gridData.widthHint = 200;
        setLayoutData(gridData);
    }

    public void setSource(String accountName, String spreadsheetUrl) {
        this.accountName = accountName;
        this.spreadsheetUrl = spreadsheetUrl;

        refreshItems();
    }

    private void refreshItems() {
        // The current text is kept and set again after each setItems call, so a chosen sheet
        // survives the refresh.
        String tmp = getText();
        // If the account or URL is missing, a non-editable combo gets its current text as the only
        // item, and an editable one is left as it is.
        if (Dtils.isBlank(spreadsheetUrl) || Dtils.isBlank(accountName)) {
            if (!editable) {
                setItems(new String[] { tmp });
                setText(tmp);
            }
            return;
        }
        // A placeholder item shows while the job runs.
        setItems(new String[] { "Refreshing..." });
        setText(tmp);

        Utils.createJob("Refreshing Google Sheet Names...", m -> {
            DataAccount da = AccountRegistry.instance.findByName(accountName);
            // An unknown account name leaves the placeholder list in place.
            if (da == null) {
                return;
            }

            try {
                List<String> sheetTitles = Dtils.map(GsheetUtils.getSpreadsheetInfo(
                        GsheetUtils.getSheetsApi(GoogleAuthService.instance.getCredentials(da.getName(), da.getId())),
                        GsheetUtils.getSpreadsheetIdFromUrl(spreadsheetUrl)).getSheets(), t -> t.getSheetName());

                // Widgets are updated through runInUiThread because SWT allows widget access only
                // from the UI thread.
                Utils.runInUiThread(() -> {
                    setItems(Utils.toStringArray(sheetTitles));
                    setText(tmp);
                });

            } catch (Exception ex) {
                // On failure the list is emptied and the text restored, then the exception is
                // rethrown to the job.
                Utils.runInUiThread(() -> {
                    setItems(new String[] {});
                    setText(tmp);
                });

                throw ex;
            }
        });
        
    }

    /**
     * Left empty so that SWT permits subclassing Combo, which its default check rejects.
     */
    @Override
    protected void checkSubclass() {
    }
}
