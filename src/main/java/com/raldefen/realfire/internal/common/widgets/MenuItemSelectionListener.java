/*
 * Runs the given action when its menu item is selected, and does nothing when that action is null.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.SelectionEvent;

class MenuItemSelectionListener extends CheckedSelectionAdapter {
	
	final FilePathChooser chooser;
	
	private final Runnable runnable;

	MenuItemSelectionListener(FilePathChooser fileFolderChooserComposite, Runnable runnable) {
		this.chooser = fileFolderChooserComposite;
		this.runnable = runnable;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		if (runnable != null)
			runnable.run();
	}

}
