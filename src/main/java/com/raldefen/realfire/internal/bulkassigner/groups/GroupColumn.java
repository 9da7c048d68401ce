/*
 * Supplies the grid's column header from the model's filtered group list, so labels and column
 * count follow setGroupFilter, and every column is 150 wide.
 */
package com.raldefen.realfire.internal.bulkassigner.groups;

import com.raldefen.realfire.internal.common.grid.RowDataProvider;

/**
 * Column header of the group grid: the shown groups' names.
 */
public class GroupColumn implements RowDataProvider {
	private GroupAssignmentModel model;

	public GroupColumn(GroupAssignmentModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		return model.getGroups().get(col).getName();
	}

	@Override
	public int getColumnCount() {
		return model.getGroups().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 150;
	}
}
