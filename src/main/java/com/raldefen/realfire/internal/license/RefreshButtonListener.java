/*
 * Routes the Refresh License button: with ALT held it shows the license text, otherwise it
 * confirms a refresh.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

class RefreshButtonListener extends CheckedSelectionAdapter {
	final LicenseDialog dialog;
	
	RefreshButtonListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		// The stateMask holds the modifier keys that were down at selection time.
		if((event.stateMask & SWT.ALT) > 0) {
			dialog.showLicenseText();
		} else {
			dialog.confirmRefresh();
		}
	}
}
