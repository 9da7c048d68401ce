/*
 * Fills a row-number column: each cell shows its item's one-based position in the owner's tree, on
 * the widget background colour.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.TreeItem;

class RowNumberLabelProvider extends ColumnLabelProvider {

	private final DatatableViewer owner;

	RowNumberLabelProvider(DatatableViewer owner) {
		this.owner = owner;
	}

	public void update(ViewerCell cell) {
		// Tree.indexOf searches only top-level items and returns -1 for any other item, so a
		// nested row shows 0.
		cell.setText(Integer.toString(owner.viewer.getTree().indexOf((TreeItem) cell.getItem()) + 1));
		
		cell.setBackground(UIResources.getColorWidgetBg());
	}
}
