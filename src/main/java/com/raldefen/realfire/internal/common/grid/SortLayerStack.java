package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;

/**
 * Column header of the datagrid: the column names over the body columns, with a sort header on
 * top when there is a sort model.
 */
public class SortLayerStack {
	private final DataLayer dataLayer;
	private final ILayer layer;

	public SortLayerStack(DatagridConfig config, LayerStack layerStack, SortModel sortModel) {
		dataLayer = new DataLayer(layerStack.getColumnModel(), config.getDefaultColumnWidth(), config.getHeaderHeight());
		ColumnHeaderLayer headerLayer = new ColumnHeaderLayer(dataLayer, layerStack.getFreezeLayer(),
				layerStack.getSelectionLayer());
		headerLayer.addConfiguration(new ColumnHeaderStyleConfig(config));
		layer = sortModel == null ? headerLayer : new SortHeaderLayer<>(headerLayer, sortModel);
	}

	public DataLayer getDataLayer() {
		return dataLayer;
	}

	public ILayer getLayer() {
		return layer;
	}
}
