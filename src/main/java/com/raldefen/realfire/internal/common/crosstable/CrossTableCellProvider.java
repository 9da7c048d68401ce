package com.raldefen.realfire.internal.common.crosstable;

import java.util.List;

/**
 * Cells of a cross table, addressed by row and column item.
 */
public interface CrossTableCellProvider<R, C> {
	Object getCellValue(R rowItem, C columnItem);

	void setCellValue(R rowItem, C columnItem, Object value);

	/**
	 * Style labels of the cell.
	 */
	List<String> getRowStyles(R rowItem, C columnItem);

	String getCellDisplay(R rowItem, C columnItem);
}
