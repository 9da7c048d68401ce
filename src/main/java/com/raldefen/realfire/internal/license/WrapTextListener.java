/*
 * Selection listener for the dialog's Wrap Text checkbox: it asks the dialog to flip wrapping and
 * rebuild its message area.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class WrapTextListener extends CheckedSelectionAdapter {
    final ErrorMessageDialog owner;
    WrapTextListener(ErrorMessageDialog owner) {
        this.owner = owner;
    }
    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        owner.toggleWrap();
        // toggleWrap recreates wrapButton, so this sets the new checkbox, not the one that fired
        // the event.
        owner.wrapButton.setSelection(owner.wrapText);
    }
    
}
