/*
 * Assembles the grid in one call to assemble(), after the body, header and corner stacks are
 * built, and binds the corner's select-all action there. The result carries the body's data
 * provider and config so context menu requests can read them.
 */
package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.edit.config.DefaultEditConfiguration;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.cell.AlternatingRowConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.swt.SWT;

/**
 * Joins the body, the headers and the corner into the datagrid's grid layer, with cell editing
 * and alternating row labels on the body.
 */
public class GridLayerAssembler {
	private final LayerStack body;
	private final SortLayerStack columnHeader;
	private final GridBodyLayers rowHeader;
	private final GridInteractionLayers corner;
	private final DatagridConfig config;

	public GridLayerAssembler(LayerStack body, SortLayerStack columnHeader, GridBodyLayers rowHeader,
			GridInteractionLayers corner, DatagridConfig config) {
		this.body = body;
		this.columnHeader = columnHeader;
		this.rowHeader = rowHeader;
		this.corner = corner;
		this.config = config;
	}

	public DatagridMenuOwner assemble() {
		// The body's freeze layer is the body region, so frozen rows, frozen columns and selection
		// sit under the headers; the default configuration is turned off in this constructor, so
		// editing and bindings come only from what is added below.
		DatagridMenuOwner grid = new DatagridMenuOwner(body.getFreezeLayer(), columnHeader.getLayer(),
				rowHeader.getLayer(), corner.getLayer(), body.getLabels(), config);
		// Body cells get even or odd row labels for striped styling.
		grid.setConfigLabelAccumulatorForRegion(GridRegion.BODY, new AlternatingRowConfigLabelAccumulator());
		grid.addConfiguration(new DefaultEditConfiguration());
		grid.addConfiguration(new AbstractUiBindingConfiguration() {
			@Override
			public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
				uiBindingRegistry.registerSingleClickBinding(
						new MouseEventMatcher(SWT.NONE, GridRegion.CORNER, MouseEventMatcher.LEFT_BUTTON),
						corner.getSelectAllAction());
			}
		});
		return grid;
	}
}
