/*
 * Fills the grid's context menu each time it is about to open. It captures the current selection
 * from the selection layer and bundles it with the owner's data provider and config in a
 * MenuRequest. That request is then handed to the populator, which adds the entries through the
 * MenuBuilder.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.MenuBuilder;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;

class DatagridMenuListener implements IMenuListener {
	final DatagridMenuOwner owner;
	private final MenuPopulator populator;
	private final SelectionLayer selectionLayer;

	DatagridMenuListener(DatagridMenuOwner owner, MenuPopulator populator, SelectionLayer selectionLayer) {
		this.owner = owner;

		this.populator = populator;
		this.selectionLayer = selectionLayer;
	}

	@Override
	public void menuAboutToShow(IMenuManager mgr) {
		// Without a populator the menu is left untouched.
		if (populator == null) {
			return;
		}

		MenuBuilder menuBuilder = new MenuBuilder(mgr);
		DatagridSelection sel = DatagridSelectionUtils.captureSelection(selectionLayer);

		MenuRequest request = new MenuRequest(menuBuilder, sel, owner.dataProvider, owner.config);
		populator.populateMenu(request);
	}
}
