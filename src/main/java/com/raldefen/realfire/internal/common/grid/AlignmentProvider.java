package com.raldefen.realfire.internal.common.grid;

/**
 * Row header of a datagrid: one column of row labels, its width and alignment.
 */
public interface AlignmentProvider extends RowDataProvider {

	@Override
	default int getColumnCount() {
		return 1;
	}
}
