/*
 * Writes the current state of the new-version dialog's auto-download check box to Preferences each
 * time the box is selected, so the setting changes at once.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.events.SelectionEvent;

class AutoDownloadListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;

	AutoDownloadListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		Preferences.setAutoDownloadUpdates(dialog.autoDownloadButton.getSelection());
	}

}
