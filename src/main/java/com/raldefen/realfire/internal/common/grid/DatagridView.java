/*
 * Builds a NatTable grid from a DatagridConfig and exposes selection, hide and show, freeze,
 * clipboard and viewport operations on it. The constructor first assembles the layers (LayerStack,
 * then the sort, body and interaction layers, joined by GridLayerAssembler). It then adds the
 * configurations, calls configure, and registers command handlers and listeners. Most operations
 * convert caller-supplied indexes into positions of the shared selection layer or the viewport
 * layer before sending a NatTable command. Selection layer events feed a debounced record preview.
 * After dispose the layer fields are null, so the view must not be used again.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView;
import com.github.underscore.$;
import com.github.underscore.Function;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.IConfiguration;
import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataToClipboardCommand;
import org.eclipse.nebula.widgets.nattable.copy.command.InternalCopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.copy.command.InternalPasteDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.edit.command.DeleteSelectionCommandHandler;
import org.eclipse.nebula.widgets.nattable.fillhandle.config.FillHandleConfiguration;
import org.eclipse.nebula.widgets.nattable.freeze.command.FreezeColumnCommand;
import org.eclipse.nebula.widgets.nattable.hideshow.command.MultiColumnHideCommand;
import org.eclipse.nebula.widgets.nattable.hideshow.command.RowHideCommand;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.painter.NatTableBorderOverlayPainter;
import org.eclipse.nebula.widgets.nattable.resize.command.RowResizeCommand;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.ClearAllSelectionsCommand;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.nebula.widgets.nattable.ui.action.IMouseAction;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.DebugMenuConfiguration;
import org.eclipse.nebula.widgets.nattable.viewport.command.ShowCellInViewportCommand;
import org.eclipse.nebula.widgets.nattable.viewport.command.ViewportSelectColumnCommand;
import org.eclipse.nebula.widgets.nattable.viewport.command.ViewportSelectRowCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * NatTable based datagrid view.
 * 
 */
public class DatagridView implements com.raldefen.realfire.internal.ui.Datagrid {

	private NatTable table;
	private LayerStack layerStack;
	private SortLayerStack sortLayerStack;
	private GridBodyLayers bodyLayers;
	private GridInteractionLayers interactionLayers;
	private GridLayerAssembler rootLayer;
	private SelectionLayer selectionLayer;
	private DatagridConfig config;
	/**
	 * Wraps showRecordPreview so that a burst of selection layer events produces a single preview.
	 */
	private Function<Void> debouncedChangeHandler;
	private GridDataProvider dataProvider;
	/**
	 * Set only when the config is filterable; otherwise it stays null.
	 */
	private DataExportMenu exportMenu;

	public DatagridView(Composite parent, DatagridConfig builderConfig) {
		this.config = builderConfig;
		this.dataProvider = builderConfig.getTextProvider();
		RowDataProvider columnModel = builderConfig.getRowDataProvider();
		AlignmentProvider aligmentProvider = builderConfig.getAlignmentProvider();
		MenuPopulator menuProvider;

		// When the grid is filterable, DataExportMenu wraps the configured menu populator and
		// becomes the menu handed to GridMenuConfiguration; otherwise the populator is used
		// directly.
		if(builderConfig.isFilterable()) {
			exportMenu = new DataExportMenu(this, builderConfig, columnModel, aligmentProvider, dataProvider, builderConfig.getMenuPopulator());
			menuProvider = exportMenu;
		} else {
			menuProvider = builderConfig.getMenuPopulator();
		}
			
		SortModel sortMode =  
				builderConfig.getSortModel();

		parent.setLayout(Utils.createGridLayout(1, 0, 0));

		// The order matters because each later layer object is built from the earlier ones, and
		// selectionLayer is taken from layerStack, so every method here works on that same
		// selection layer.
		layerStack = new LayerStack(builderConfig, dataProvider, columnModel);
		selectionLayer = layerStack.getSelectionLayer();
		sortLayerStack = new SortLayerStack(builderConfig, layerStack, sortMode);
		bodyLayers = new GridBodyLayers(builderConfig, layerStack,  aligmentProvider);
		interactionLayers = new GridInteractionLayers(bodyLayers, sortLayerStack, layerStack);
		rootLayer = new GridLayerAssembler(layerStack, sortLayerStack, bodyLayers, interactionLayers, builderConfig);

		// With autoconfigure false, NatTable adds no default configurations. The configurations
		// added below therefore define the grid's behaviour, and they are applied only when
		// configure() runs.
		table = new NatTable(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER, rootLayer.assemble(), false);
		table.setConfigRegistry(table.getConfigRegistry());

		if(builderConfig.isSortable()) {
			table.addConfiguration(new DebugMenuConfiguration(table));
		}
		table.addConfiguration(new GridMenuConfiguration(table, selectionLayer, menuProvider));
		table.addConfiguration(new ResizeUiBindings());
		table.addConfiguration(new GridKeyBindings(this, table));
		table.addConfiguration(new GridEditConfiguration(this));
		
		// Handle Fill => when dragged from bottom right of a selection
		table.addConfiguration(new FillHandleConfiguration(selectionLayer));

		// Uses the config's cell style provider when it is not null and otherwise a
		// StyleConfigurer, which is constructed in either case. The chosen value is cast to
		// IConfiguration.
		table.addConfiguration((IConfiguration) Dtils.firstNotNull(builderConfig.getCellStyleProvider(),
				new StyleConfigurer(builderConfig) 
				));

		if (builderConfig.getChangeListener() != null) {
			// A left double-click in the body passes the current sorted selection to the change
			// listener.
			IMouseAction action = (table, event) -> {
				builderConfig.getChangeListener().accept(getSelection());
			};

			table.getUiBindingRegistry().registerDoubleClickBinding(MouseEventMatcher.bodyLeftClick(SWT.NONE),
					action);
		}

		table.configure();
		table.addOverlayPainter(new NatTableBorderOverlayPainter(table.getConfigRegistry()));
		table.setTheme(Utils.isDarkTheme() ? new DarkDatagridTheme() : new ModernDatagridTheme());
		
		// These handlers share the table's internal cell clipboard with the Enter and Esc bindings
		// in GridKeyBindings.
		table.registerCommandHandler(new InternalCopyDataCommandHandler(selectionLayer, table.getInternalCellClipboard()));
		table.registerCommandHandler(new InternalPasteDataCommandHandler(selectionLayer, table.getInternalCellClipboard()));
		table.registerCommandHandler(new DeleteSelectionCommandHandler(selectionLayer));
		
		// Sets row position 0 of the table to the configured header height.
		table.doCommand(new RowResizeCommand(table, 0, builderConfig.getHeaderHeight()));
		table.addOverlayPainter((gc, layer) -> {
			gc.setBackground(UIResources.getColorWidgetBg());
		});

		table.setBackground(UIResources.getColorWidgetBg());
		new DatagridTooltipProvider(table, dataProvider);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);
		
		// Each call restarts the 500 ms timer. For example, three events 100 ms apart lead to one
		// preview, shown 500 ms after the last event.
		debouncedChangeHandler = $.debounce(() -> {
			showRecordPreview();
			return null;
		}, 500);
		
		// Any event from the selection layer restarts the debounce, not only a change of
		// selection.
		selectionLayer.addLayerListener((ILayerEvent event) -> {
			debouncedChangeHandler.apply();
        });
	}
	
	/**
	 * Returns early when there is no connection or the preview view is disabled. Otherwise it
	 * joins the String values of every selected row and column pair, each preceded by a space; for
	 * rows [0, 1] and column [2] holding "a" and "b" the text is " a b". Values that are not
	 * Strings are skipped, and nothing is published when the text is blank.
	 */
	private void showRecordPreview() {
		if(config.getConnection() == null || !RecordPreviewView.isEnabled())
			return;
		
		DatagridSelection selection = getSelection();
		StringBuilder sb = new StringBuilder();
		for (Integer row : selection.getSelectedRows()) {
			for (Integer col : selection.getSelectedColumns()) {
				Object dataValue = layerStack.getLabels().getDataValue(col, row);
				if (dataValue != null && dataValue instanceof String)
					sb.append(" ").append(dataValue.toString());
			}
		}
		
		if(!Dtils.isBlank(sb.toString()))
			EventService.INSTANCE.publish(EventType.RecordPreview_Show, new RecordPreviewRequest(config.getConnection(), sb.toString()));
	}

	public void refreshGrid() {
		Utils.runInUiThread(() -> {
			table.refresh(true);
		});
	}
	
	public void redrawGrid() {
		Utils.runInUiThread(() -> {
			table.redraw();
		});
	}
	
	@Override
	public void dispose() {
		// The null check lets dispose run a second time without failing.
		if(table!=null) {
			table.dispose();
			table = null;
		}

		layerStack = null;
		sortLayerStack = null;
		bodyLayers = null;
		interactionLayers = null;
		rootLayer = null;
		selectionLayer = null;
	}

	public Control getControl() {
		return table;
	}

	@Override
	public void selectRowAt(int row) {
        // Selects the whole row at the given index, anchored at the position of column index 1.
        // Both masks are false, so the current selection is replaced rather than extended.
        selectionLayer.doCommand(new SelectRowsCommand(
                selectionLayer,
                selectionLayer.getColumnPositionByIndex(1),
                selectionLayer.getRowPositionByIndex(row),  
        		false, false));
		
	}

	@Override
	public void selectRows(List<Integer> rows) {
		// A null or empty list leaves the current selection unchanged.
		if(rows == null || rows.isEmpty())
			return;
		
		// After the map, rowIndexes holds selection layer positions, not indexes.
		List<Integer> rowIndexes = rows.stream().map(row -> selectionLayer.getRowPositionByIndex(row)).collect(Collectors.toList());
		int[] rowPositions = ArrayUtils.toPrimitive(rowIndexes.toArray(new Integer[rowIndexes.size()]));

        // The last entry of the converted list is passed as the row to move into the viewport.
        selectionLayer.doCommand(new SelectRowsCommand(
                selectionLayer,
                selectionLayer.getColumnPositionByIndex(1),
                rowPositions,  
        		false, false, Dtils.lastOrNull(rowIndexes)));
		

	}

	public int getSelectedRow() {
		// Converts the anchor's row position back to an index.
		return selectionLayer.getRowIndexByPosition(selectionLayer.getSelectionAnchor().getRowPosition());
	}

	public int getSelectedColumn() {
		return selectionLayer.getColumnIndexByPosition(selectionLayer.getSelectionAnchor().getColumnPosition());
	}

	public DatagridView addColumnReorderListener(Consumer<ColumnMove> reorderListener) {
		layerStack.setReorderListener(reorderListener);
		return this;
	}

	@Override
	public void freezeColumns(int noOfColumnsToFreeze) {
		// With overrideFreeze set, the new freeze replaces any existing one instead of toggling
		// it.
		table.doCommand(new FreezeColumnCommand(table, noOfColumnsToFreeze, false, true));
	}

	@Override
	public DatagridSelection getSelection() {
		// Positions are collected in layer order, which can differ from index order after a
		// reorder. If column positions 0 and 1 hold indexes 3 and 1, the capture gives [3, 1] and
		// sorting gives [1, 3].
		DatagridSelection captureSelection = DatagridSelectionUtils.captureSelection(selectionLayer);
		Collections.sort(captureSelection.getSelectedRows());
		Collections.sort(captureSelection.getSelectedColumns());
		return captureSelection;
	}
	
	@Override
	public void setSelection(DatagridSelection selection) {
		DatagridSelectionUtils.restoreSelection(selectionLayer, selection);
		
		// Requires at least one selected row, since get(0) throws IndexOutOfBoundsException on an
		// empty list.
		selectRowInViewport(selection.getSelectedRows().get(0));
	}

	@Override
	public List<ILayerCell> getSelectedCells() {
		// Returns a new list, so changes made by the caller do not reach the layer's collection.
		return new ArrayList<>(selectionLayer.getSelectedCells());
	}

	/**
	 * Called by the MOD1+S binding in GridKeyBindings; it does nothing when no refresh action is
	 * configured.
	 */
	void runCallback() {
		if(config.getRefreshAction()!=null)
			config.getRefreshAction().run();
	}

	@Override
	public void selectColumnInViewport(int column) {
		// The index is resolved against the viewport layer, not the selection layer.
		int columnPosition = layerStack.getViewportLayer().getColumnPositionByIndex(column);
		table.doCommand(new ViewportSelectColumnCommand(layerStack.getViewportLayer(), columnPosition, false, false));
	}

	@Override
	public void selectRowInViewport(int row) {
		int rowPosition = layerStack.getViewportLayer().getRowPositionByIndex(row);
		table.doCommand(new ViewportSelectRowCommand(layerStack.getViewportLayer(), rowPosition, false, false));
	}

	@Override
	public void hideRow(int index) {
        // The index is converted to a selection layer position before the hide command is sent.
        selectionLayer.doCommand( new RowHideCommand(selectionLayer , selectionLayer.getRowPositionByIndex(index))); 
	}

	@Override
	public void showAllRows2() {
		// This goes straight to the hide-show layer instead of sending a command.
		layerStack.getRowHideShowLayer().showAllRows();
	}

	@Override
	public void showAllColumns2() {
		layerStack.getColumnHideShowLayer().showAllColumns();
	}

	@Override
	public void hideColumns(List<Integer> columnPositionIndexes) {
		 // The values are used as column positions in the selection layer, not as indexes.
		 selectionLayer.doCommand( 
                 new MultiColumnHideCommand(selectionLayer, Ints.toArray(columnPositionIndexes)));
	}

	/**
	 * Takes row indexes, not positions.
	 */
	public void hideRows(Collection<Integer> rowIndexes) {
		// Unlike hideRow, this passes indexes straight to the hide-show layer without converting
		// them.
		layerStack.getRowHideShowLayer().hideRowIndexes(rowIndexes);
	}

	/**
	 * A hidden cell is not shown.
	 */
	void showCell(int columnIndex, int rowIndex) {
		int column = selectionLayer.getColumnPositionByIndex(columnIndex);
		int row = selectionLayer.getRowPositionByIndex(rowIndex);
		// A negative result from either conversion means there is no current position, so no
		// command is sent.
		if (column >= 0 && row >= 0) {
			table.doCommand(new ShowCellInViewportCommand(column, row));
		}
	}

	@Override
	public Properties saveState() {
		Properties props = new Properties();
		// The table writes the state of its layers into props.
		table.saveState("", props);
		return props;
	}

	@Override
	public void clearSelections() {
		table.doCommand(new ClearAllSelectionsCommand());
	}
	
	@Override
	public void selectRowsFromText(String rowsText) {
		// Input such as "#3,5-7" loses the leading '#'. Each number is one-based: "3" gives index
		// 2 and "5-7" gives 4, 5 and 6.
		if(rowsText.startsWith("#"))
			rowsText = StringUtils.substringAfter(rowsText, "#");
		
		List<Integer> rows = new ArrayList<>();
		
		for (String row : rowsText.split(",")) {
			if(row.contains("-")) {
				int start = Dtils.parseIntOrZero(StringUtils.substringBefore(row, "-"));
				int end = Dtils.parseIntOrZero(StringUtils.substringAfter(row, "-"));
				for (int r = start; r <= end; r++) {
					// Math.max keeps the result at 0 or above, so a part parsed as 0 also becomes
					// index 0.
					rows.add(Math.max(r-1, 0));
				}
			} else {
				int rowIndex = Dtils.parseIntOrZero(row);
				rows.add(Math.max(rowIndex-1, 0));
			}
		}
		
		// Removes duplicates and sorts the list. For example, "1-3,2" gives [0, 1, 2, 1] and
		// becomes [0, 1, 2].
		rows = rows.stream().distinct().sorted().collect(Collectors.toList());

		selectRows(rows);
	}
	
	@Override
	public void copySelectionToClipboard() {
		// Cells are separated by a tab and rows by the platform line separator.
		table.doCommand(new CopyDataToClipboardCommand("\t", System.getProperty("line.separator"), table.getConfigRegistry()));
	}

	@Override
	public boolean focusGrid() {
		return table.setFocus();
	}

	@Override
	public int getColumnIndexAt(int column) {
		// Both conversions take selection layer positions.
		return selectionLayer.getColumnIndexByPosition(column);
	}

	@Override
	public int getRowIndexAt(int row) {
		return selectionLayer.getRowIndexByPosition(row);
	}
	
	@Override
	public int getColumnWidth(int column) {
		// The position here is in the table's own coordinates, unlike the selection layer
		// positions used above.
		return table.getColumnWidthByPosition(column);
	}
}
