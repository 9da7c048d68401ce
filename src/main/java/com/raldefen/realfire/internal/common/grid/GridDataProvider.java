package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

/**
 * Body cells of a datagrid: values, style labels, the value shown or exported and the tooltip.
 */
public interface GridDataProvider extends IDataProvider, IConfigLabelAccumulator {

	default Object getDisplayValue(int columnIndex, int rowIndex) {
		return getDataValue(columnIndex, rowIndex);
	}

	/**
	 * Null or blank falls back to the cell content.
	 */
	default String getTooltipText(int columnIndex, int rowIndex) {
		return null;
	}
}
