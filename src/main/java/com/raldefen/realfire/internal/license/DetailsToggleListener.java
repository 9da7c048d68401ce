/*
 * Selection listener for the Details checkbox of ErrorMessageDialog: each selection flips the
 * dialog's detailsShown flag and reloads the editor with whatever getDisplayedMessage now picks.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DetailsToggleListener extends CheckedSelectionAdapter {
    final ErrorMessageDialog owner;
    DetailsToggleListener(ErrorMessageDialog owner) {
        this.owner = owner;
    }
    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        owner.detailsShown = !owner.detailsShown;
        owner.messageArea.setText(owner.getDisplayedMessage());
    }
}
