/*
 * Calls the chooser's fireChange when the multi-line editor loses focus, so typed edits reach its
 * change listener.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class PathFocusListener extends FocusAdapter {
	
	final FilePathChooser chooser;

	PathFocusListener(FilePathChooser chooser) {
		this.chooser = chooser;
	}

	public void focusLost(FocusEvent e) {
		chooser.fireChange();
	}

}
