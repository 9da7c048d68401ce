/*
 * Supplies tooltips for body cells. It turns the mouse position into column and row indexes and
 * asks the GridDataProvider for dedicated tooltip text, falling back to NatTable's cell content
 * tooltip when that text is blank. Any exception is logged and yields null.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.tooltip.NatTableContentTooltip;
import org.eclipse.swt.widgets.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatagridTooltipProvider extends NatTableContentTooltip {
	private static final Logger log = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.common.datagrid.DatagridTooltipProvider");

	private GridDataProvider textProvider;

	public DatagridTooltipProvider(NatTable natTable, GridDataProvider textProvider) {
		super(natTable, new String[] { GridRegion.BODY });
		this.textProvider = textProvider;
	}

	@Override
	protected String getText(Event event) {
		try {
			// Positions are turned into indexes so that reordered or hidden columns and rows still
			// map to the underlying data.
			int col = natTable.getColumnIndexByPosition(natTable.getColumnPositionByX(event.x));
			int row = natTable.getRowIndexByPosition(natTable.getRowPositionByY(event.y));

			String tt = textProvider.getTooltipText(col, row);

			if (Dtils.isNotBlank(tt)) {
				return tt;
			}

			String s = super.getText(event);

			return s;
		} catch (Exception e) {
			log.error("Exception while getting tooltip", e);
			// Returning null after logging keeps a failing provider from breaking mouse handling.
			return null;
		}
	}
}
