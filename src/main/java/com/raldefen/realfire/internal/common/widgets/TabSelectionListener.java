/*
 * A bridge that forwards every SWT selection event of a TabFolderPanel, default or not, to its
 * fireSelectionChanged.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class TabSelectionListener implements SelectionListener{
	final TabFolderPanel folder;
	TabSelectionListener(TabFolderPanel folder) {
		this.folder = folder;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		folder.fireSelectionChanged();
	}
	
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
