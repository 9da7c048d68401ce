/*
 * Runs a no-argument action on each selection that CheckedSelectionAdapter delivers to
 * rfeWidgetSelected; the event itself is not passed on.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionAdapter extends CheckedSelectionAdapter {

	private final Runnable action;
	
	RunnableSelectionAdapter(Runnable action) {
		this.action = action;
	}
	
	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		action.run();		
	}
}
