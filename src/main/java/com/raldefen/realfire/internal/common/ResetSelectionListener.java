/*
 * Listens for selection on a LongTextDialog's wrap button. It toggles wrapping, then sets the
 * button's selected state to match the dialog's wrapText flag.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends CheckedSelectionAdapter {
	final LongTextDialog owner;

	ResetSelectionListener(LongTextDialog dialog) {
		owner = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		owner.toggleWrap();
		// Runs after toggleWrap, so the button shows the new value of the flag.
		owner.wrapButton.setSelection(owner.wrapText);
	}
}
