/*
 * Selection listener that moves the owning setup browser widget's browser forward one page in its
 * history when the control is selected.
 */
package com.raldefen.realfire.internal.editor.setup.model;

import com.raldefen.realfire.internal.common.widgets.RfeSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SetupBrowserForwardListener extends RfeSelectionAdapter {
	
	final SetupBrowserWidget owner;

	SetupBrowserForwardListener(SetupBrowserWidget owner) {
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		owner.browser.forward();
	}
}
