/*
 * Calls the chooser's fireChange when the single-line path field loses focus, so typed edits reach
 * its change listener.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class ValueFocusListener extends FocusAdapter {
	
	final FilePathChooser chooser;

	ValueFocusListener(FilePathChooser chooser) {
		this.chooser = chooser;
	}

	public void focusLost(FocusEvent e) {
		chooser.fireChange();
	}

}
