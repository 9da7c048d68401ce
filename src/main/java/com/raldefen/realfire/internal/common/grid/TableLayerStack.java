/*
 * Builds the NatTable body layer chain over a data layer and exposes each layer for callers that
 * need to act on it directly. When the config has a selection listener, events from the selection
 * layer are debounced by 500 ms. After that pause, the current selection is captured on the UI
 * thread and passed to the listener. The debounced handler exists only if a listener was
 * configured at construction, and the last capture is kept in a field.
 */
package com.raldefen.realfire.internal.common.grid;

import com.github.underscore.$;
import com.github.underscore.Function;

import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractIndexLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayerListener;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.util.IClientAreaProvider;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

// layers stack used to show the data table in the datagrid. The basic layers present here are
// Data -> Column reorder -> Hide row/column -> Selection -> Viewport (for scrolling) -> CopyDataCommandHandler
public class TableLayerStack extends AbstractIndexLayerTransform {
	private ColumnReorderLayer columnReorderLayer;
	private ColumnHideShowLayer columnHideShowLayer;
	private SelectionLayer selectionLayer;
	private ViewportLayer viewportLayer;
	private RowHideShowLayer rowHideShowLayer;
	private DatagridConfig config;
	private Function<Void> debouncedChangeHandler;
	private DatagridSelection selectionSnapshot;
	
	public TableLayerStack(DatagridConfig config, DataLayer layer) {
		super();
		this.config = config;
		columnReorderLayer = new ColumnReorderLayer(layer);
		columnHideShowLayer = new ColumnHideShowLayer(columnReorderLayer);
		rowHideShowLayer = new RowHideShowLayer(columnHideShowLayer);
		selectionLayer = new SelectionLayer(rowHideShowLayer);
		viewportLayer = new ViewportLayer(selectionLayer);
		// The viewport sits at the top of the chain, so this transform delegates to it.
		setUnderlyingLayer(viewportLayer);
		// The copy handler works on the selection layer, so copy acts on the selected cells.
		registerCommandHandler(new CopyDataCommandHandler(selectionLayer));
		listenForChanges();
		if (config.getSelectionListener() != null) {
			// Debounce merges bursts of events. For example, dragging a selection across 20 cells
			// fires many events but causes one callback 500 ms after the last one.
			debouncedChangeHandler = $.debounce(new Function<Void>() {
				@Override
				public Void apply() {
					// The capture and the listener call are passed to Utils.runInUiThread, so both
					// run there rather than on the thread where the debounce fires.
					Utils.runInUiThread(() -> {
						// The snapshot is overwritten on each firing, so it holds only the most
						// recent selection.
						selectionSnapshot = DatagridSelectionUtils.captureSelection(selectionLayer);
						config.getSelectionListener().accept(selectionSnapshot);
					});
					return null;
				}
			}, 500);		
		}
	}
	
	@Override
	public void setClientAreaProvider(IClientAreaProvider clientAreaProvider) {
		super.setClientAreaProvider(clientAreaProvider);
	}
	
	public ColumnReorderLayer getColumnReorderLayer() {
		return columnReorderLayer;
	}
	
	public ColumnHideShowLayer getColumnHideShowLayer() {
		return columnHideShowLayer;
	}
	
	public SelectionLayer getSelectionLayer() {
		return selectionLayer;
	}
	
	public ViewportLayer getViewportLayer() {
		return viewportLayer;
	}
	
	private void listenForChanges() {
		this.selectionLayer.addLayerListener(new ILayerListener() {
			@Override
			public void handleLayerEvent(ILayerEvent event) {
				// Any selection layer event restarts the debounce, not only selection changes.
				if (config.getSelectionListener() != null) {
					debouncedChangeHandler.apply();
				}
			}				
		});		
	}

	public RowHideShowLayer getRowHideShowLayer() {
		return rowHideShowLayer;
	} 
}
