/*
 * Routes selection of the panel's stop tool item to CancelableProgressPanel.cancel, which runs the
 * registered cancel action.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class CancelSelectionListener extends RfeSelectionAdapter {

	final CancelableProgressPanel panel;

	CancelSelectionListener(CancelableProgressPanel panel) {
		this.panel = panel;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		panel.cancel();
	}
}
