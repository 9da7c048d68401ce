/*
 * Selection listener for a DataSourcePanel's name combo; it only reports a change through
 * notifyChanged and leaves the widgets untouched.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class NotifyOnSelectListener extends CheckedSelectionAdapter {
	final DataSourcePanel panel;

	NotifyOnSelectListener(DataSourcePanel panel) {
		this.panel = panel;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		panel.notifyChanged();
	}
}
