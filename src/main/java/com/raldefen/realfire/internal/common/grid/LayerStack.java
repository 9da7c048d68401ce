/*
 * Builds the data layer from the providers, adds its command handlers, and wraps the result in
 * TableLayerStack and a freeze layer. Column reorder events from the reorder layer become
 * ColumnMove callbacks.
 */
package com.raldefen.realfire.internal.common.grid;

import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.freeze.CompositeFreezeLayer;
import org.eclipse.nebula.widgets.nattable.freeze.FreezeLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.reorder.event.ColumnReorderEvent;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

/**
 * Body layer stack of the datagrid: the data layer, the selection and viewport layers built on it
 * and a {@link CompositeFreezeLayer} on top.
 */
public class LayerStack {

	/**
	 * May be null, in which case reorder events are ignored.
	 */
	private Consumer<ColumnMove> reorderListener;
	private DataLayer dataLayer;
	private TableLayerStack bodyStack;
	private CompositeFreezeLayer freezeLayer;

	private GridDataProvider labels;

	private RowDataProvider columnModel;

	private FreezeLayer freezeBase;
	private DatagridConfig settings;

	/**
	 * labels and columnModel must be assigned before createDataLayer runs, because it reads both.
	 */
	public LayerStack(DatagridConfig builderConfig, GridDataProvider labels, RowDataProvider columnModel) {
		this.settings = builderConfig;
		this.labels = labels;
		this.columnModel = columnModel;
		dataLayer = createDataLayer();
		
		bodyStack = new TableLayerStack(builderConfig, dataLayer);
		// The freeze layer is based on the selection layer, and the composite combines it with the
		// viewport and the selection layer.
		freezeBase = new FreezeLayer(bodyStack.getSelectionLayer());
		freezeLayer = new CompositeFreezeLayer(freezeBase, bodyStack.getViewportLayer(),
				bodyStack.getSelectionLayer());

		bodyStack.getColumnReorderLayer().addLayerListener(this::onLayerEvent);
	}

	private DataLayer createDataLayer() {
		// The default column width is 100 and the row height comes from the config. labels serves
		// both as the data provider and as the label accumulator.
		DataLayer dataLayer = new DataLayer(labels, 100, settings.getRowHeight());
		dataLayer.setConfigLabelAccumulator(labels);

		// The widths from columnModel replace the default for each position from 0 to
		// getColumnCount() - 1.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			dataLayer.setColumnWidthByPosition(i, columnModel.getColumnWidth(i));
		}

		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			dataLayer.setColumnWidthByPosition(i, columnModel.getColumnWidth(i));
		}

		// Because these handlers are registered on the bottom layer, a DeleteRowsCommand sent down
		// the stack is handled here.
		dataLayer.registerCommandHandler(new DeleteRowsCommandHandler());
		dataLayer.registerCommandHandler(new DataLayerCommandHandler());
		return dataLayer;
	}

	/**
	 * Gets the viewport layer of this NAT presentation.
	 * 
	 * @return The viewport.
	 */
	public ViewportLayer getViewportLayer() {
		return bodyStack.getViewportLayer();
	}

	/**
	 * Gets the {@link SelectionLayer} of this NAT presentation.
	 * 
	 * @return The {@link SelectionLayer}.
	 */
	public SelectionLayer getSelectionLayer() {
		return bodyStack.getSelectionLayer();
	}

	public GridDataProvider getLabels() {
		return labels;
	}

	public RowDataProvider getColumnModel() {
		return columnModel;
	}

	/**
	 * Gets the {@link CompositeFreezeLayer} of this NAT presentation.
	 * 
	 * @return The {@link CompositeFreezeLayer}.
	 */
	public CompositeFreezeLayer getFreezeLayer() {
		return freezeLayer;
	}

	/**
	 * Replaces any earlier listener, since only one is kept; it returns this so calls can be
	 * chained.
	 */
	public LayerStack setReorderListener(Consumer<ColumnMove> reorderListener) {
		this.reorderListener = reorderListener;
		return this;
	}

	private void onLayerEvent(ILayerEvent event) {
		if(event instanceof ColumnReorderEvent && reorderListener!=null) {
			ColumnReorderEvent reorderEvent = (ColumnReorderEvent)event;
			// Only the start of the first moved range is used, and both values are positions
			// before the move. Dragging the column at position 2 onto position 5 reports
			// ColumnMove(2, 5), while dropping it back on 2 reports nothing.
			int startPos = reorderEvent.getBeforeFromColumnPositionRanges().iterator().next().start;
			int endPos = reorderEvent.getBeforeToColumnPosition();
			if(startPos!=endPos)
				reorderListener.accept(new ColumnMove(startPos, endPos));
		}
	}

	public RowHideShowLayer getRowHideShowLayer() {
		return bodyStack.getRowHideShowLayer();
	}

	public ColumnHideShowLayer getColumnHideShowLayer() {
		return bodyStack.getColumnHideShowLayer();
	}
}
