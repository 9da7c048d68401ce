/*
 * Builds the datagrid's row header layer over the body's freeze and selection layers, and keeps
 * its data layer so the corner can be built from the same provider.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.data.DefaultRowHeaderDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;

/**
 * Row header of the datagrid: the alignment provider's labels, or one-based row numbers without
 * one. A hidden row header has width 0.
 */
public class GridBodyLayers {
	private final DataLayer dataLayer;
	private final RowHeaderLayer layer;

	public GridBodyLayers(DatagridConfig config, LayerStack layerStack, AlignmentProvider alignmentProvider) {
		IDataProvider rows = alignmentProvider != null ? alignmentProvider
				: new DefaultRowHeaderDataProvider(layerStack.getLabels());
		// Without an alignment provider the header is 50 pixels wide; with one, the width of its
		// single column 0 is used.
		int width = alignmentProvider != null ? alignmentProvider.getColumnWidth(0) : 50;
		dataLayer = new DataLayer(rows, config.isRowHeaderVisible() ? width : 0, config.getRowHeight());
		// The freeze and selection layers tie the header rows to the body's scrolling and row
		// selection.
		layer = new RowHeaderLayer(dataLayer, layerStack.getFreezeLayer(), layerStack.getSelectionLayer());
		layer.addConfiguration(new DatagridRowHeaderStyle(config));
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	public RowHeaderLayer getLayer() {
		return layer;
	}
}
