/*
 * Closes the new-version dialog when Remind Me Later is selected, without scheduling a download or
 * opening any page.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RemindLaterListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;

	RemindLaterListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.close();
	}
}
