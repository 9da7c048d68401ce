package com.raldefen.realfire.internal.common.grid;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Column header of a datagrid: one header row, the column names and their widths.
 */
public interface RowDataProvider extends IDataProvider {

	int getColumnWidth(int columnIndex);

	default HorizontalAlignmentEnum getAlignment() {
		return HorizontalAlignmentEnum.CENTER;
	}

	@Override
	default int getRowCount() {
		return 1;
	}

	@Override
	default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		throw new UnsupportedOperationException("Header cells are read-only");
	}
}
