/*
 * Handles the Compare Editions button that ErrorMessageDialog adds to its button bar: each
 * selection opens the compare-editions URL from UrlConstants through Utils.openUrl, and the owning
 * dialog is kept in a final field.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.SelectionEvent;

class CompareEditionsListener extends CheckedSelectionAdapter {
    final ErrorMessageDialog owner;
    CompareEditionsListener(ErrorMessageDialog owner) {
        this.owner = owner;
    }
    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        // Opens the compare-editions URL only. The dialog stays open because buttonPressed ignores
        // id 999.
        Utils.openUrl(UrlConstants.INSTANCE.getCompareEditionsUrl());
    }
}
