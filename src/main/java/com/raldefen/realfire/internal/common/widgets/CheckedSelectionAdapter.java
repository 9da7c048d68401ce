/*
 * A common base for SWT selection listeners whose handling runs through Utils.runChecked. Both SWT
 * selection callbacks call the abstract rfeWidgetSelected, so subclasses implement that one
 * method.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public abstract class CheckedSelectionAdapter extends SelectionAdapter{

	/**
	 * Default selection is handled exactly like a plain selection, so subclasses get one code path
	 * for both.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		Utils.runChecked(() -> rfeWidgetSelected(e));
	}

	public abstract void rfeWidgetSelected(SelectionEvent e);
}
