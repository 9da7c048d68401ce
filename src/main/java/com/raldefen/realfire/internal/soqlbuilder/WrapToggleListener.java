/*
 * Handles the wrap checkbox: it copies the checkbox state into the dialog's wrapText and calls
 * refreshEditor, which rebuilds the viewer and checkbox with that setting.
 */
package com.raldefen.realfire.internal.soqlbuilder;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class WrapToggleListener extends CheckedSelectionAdapter {

    final SoqlBuilderDialog dialog;

    WrapToggleListener(SoqlBuilderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        dialog.wrapText = dialog.wrapButton.getSelection();
        dialog.refreshEditor();
    }
}
