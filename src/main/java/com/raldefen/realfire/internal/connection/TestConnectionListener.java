/*
 * Selection listener for the editor dialog's Test button that simply calls the dialog's
 * testConnection method.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class TestConnectionListener extends CheckedSelectionAdapter {
	private final ConnectionEditorDialog dialog;

	TestConnectionListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.testConnection();
	}
}
