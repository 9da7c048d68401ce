package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection listener whose failures are shown to the user instead of reaching the event loop.
 */
public abstract class RfeSelectionAdapter extends SelectionAdapter {

	@Override
	public final void widgetSelected(SelectionEvent e) {
		try {
			rfeWidgetSelected(e);
		} catch (RuntimeException ex) {
			Utils.showErrorWithCause("Error", ex.getMessage(), ex);
		}
	}

	public abstract void rfeWidgetSelected(SelectionEvent e);
}
