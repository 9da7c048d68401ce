/*
 * Opens the response's more-info URL when the new-version dialog's More Info link is selected; the
 * dialog attaches this listener only when that URL is not blank.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.SelectionEvent;

class MoreInfoListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;

	MoreInfoListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		Utils.openUrl(dialog.response.getMoreInfoUrl());
	}

}
