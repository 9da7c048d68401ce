package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the compare grid: one column per shown user, with name, username, profile and
 * connection.
 */
public class DetailsTable implements RowDataProvider {
	private UserPermissionMatrix matrix;

	public DetailsTable(UserPermissionMatrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public Object getDataValue(int col, int row) {
		return matrix.describeUser(matrix.getUser(col));
	}

	@Override
	public int getColumnCount() {
		return matrix.getUsers().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 200;
	}
}
