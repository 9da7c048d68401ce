/*
 * Forwards clicks on a TextViewerWidget's checkbox to its wrap toggle.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.SelectionEvent;

class WrapTextListener extends CheckedSelectionAdapter {
	
	final 	TextViewerWidget 				widget;
	
	WrapTextListener(TextViewerWidget widget) {
		this.widget = widget;
		
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		widget.toggleWrap();
		// The rebuild replaced wrapButton, so this sets the new checkbox from the flag after the
		// toggle.
		widget.wrapButton.setSelection(widget.wrapText);				
	}
	
}
