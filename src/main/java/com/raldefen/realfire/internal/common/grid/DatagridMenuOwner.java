package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

/**
 * The grid layer a datagrid's context menu belongs to. It keeps the body data and settings that
 * each menu request carries.
 */
public class DatagridMenuOwner extends GridLayer {
	final GridDataProvider dataProvider;
	final DatagridConfig config;

	public DatagridMenuOwner(ILayer bodyLayer, ILayer columnHeaderLayer, ILayer rowHeaderLayer, ILayer cornerLayer,
			GridDataProvider dataProvider, DatagridConfig config) {
		super(bodyLayer, columnHeaderLayer, rowHeaderLayer, cornerLayer, false);
		this.dataProvider = dataProvider;
		this.config = config;
	}
}
