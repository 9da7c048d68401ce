/*
 * Builds the corner layer from the two header layers and prepares a mouse action that selects
 * through the body's selection layer; the action is only created here, and GridLayerAssembler
 * binds it to a left click.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.grid.data.DefaultCornerDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectAllCommand;
import org.eclipse.nebula.widgets.nattable.ui.action.IMouseAction;

/**
 * Corner of the datagrid, between the row and column headers. A click on it selects every cell of
 * the body.
 */
public class GridInteractionLayers {
	private final CornerLayer layer;
	private final IMouseAction selectAllAction;

	public GridInteractionLayers(GridBodyLayers rowHeader, SortLayerStack columnHeader, LayerStack layerStack) {
		// The corner provider takes its column count from the row header provider and its row
		// count from the column header provider, so a one-row column header gives a one-row
		// corner.
		DataLayer dataLayer = new DataLayer(new DefaultCornerDataProvider(
				columnHeader.getDataLayer().getDataProvider(), rowHeader.getDataLayer().getDataProvider()));
		layer = new CornerLayer(dataLayer, rowHeader.getLayer(), columnHeader.getLayer());
		selectAllAction = (table, event) -> layerStack.getSelectionLayer().doCommand(new SelectAllCommand());
	}

	public CornerLayer getLayer() {
		return layer;
	}

	public IMouseAction getSelectAllAction() {
		return selectAllAction;
	}
}
