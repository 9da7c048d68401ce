/*
 * Selection listener for a DataSourcePanel's type combo; it rebuilds the detail widget for the
 * chosen type, and that rebuild then notifies the panel's listener.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RefreshOnSelectListener extends CheckedSelectionAdapter {

	final DataSourcePanel panel;

	RefreshOnSelectListener(DataSourcePanel panel) {
		this.panel = panel;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		panel.rebuildDetails();
	}
}
