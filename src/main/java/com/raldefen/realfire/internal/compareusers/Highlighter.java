/*
 * Serves the body cells of the compare grid from the shared UserPermissionMatrix. Data values are
 * access letters in access modes and raw field values in details mode, and display values turn tab
 * letters into words. accumulateConfigLabels picks style labels per cell, including the difference
 * highlight that setEnabled switches.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Body of the compare grid: columns are users, rows items. Shows each user's access (or field value)
 * and, when enabled, highlights the items whose values differ between the shown users.
 */
public class Highlighter implements GridDataProvider {
	private UserPermissionMatrix matrix;
	private boolean enabled = true;
	private DatagridView grid;

	public Highlighter(UserPermissionMatrix matrix) {
		this.matrix = matrix;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGrid(DatagridView grid) {
		this.grid = grid;
	}

	@Override
	public int getColumnCount() {
		return matrix.getUsers().size();
	}

	@Override
	public int getRowCount() {
		return matrix.getItems().size();
	}

	private ItemType getItemType() {
		return matrix.getItemType();
	}

	@Override
	public Object getDataValue(int col, int row) {
		if (!matrix.isApplicable(col, row))
			return null;
		Object value = matrix.getValue(col, row);
		// A missing value shows as blank in access modes but stays null in details mode.
		if (value == null && getItemType() != ItemType.details)
			return "";
		if (value instanceof CompareUsersBaseAccess)
			return ((CompareUsersBaseAccess) value).getAccess();
		return value;
	}

	@Override
	public Object getDisplayValue(int col, int row) {
		Object value = getDataValue(col, row);
		if (getItemType() != ItemType.Tabs || value == null)
			return value;
		String access = value.toString();
		// Example: "O" shows "Default On" and "N" shows "Default Off"; "" or any other letters
		// show "Hidden".
		return access.contains("O") ? "Default On" : access.contains("N") ? "Default Off" : "Hidden";
	}

	@Override
	public void setDataValue(int col, int row, Object newValue) {
		// the comparison is read-only
		Utils.beep2();
	}

	@Override
	public void accumulateConfigLabels(LabelStack labels, int col, int row) {
		// Cells the matrix marks not applicable get only the null style, with no alignment or
		// highlight.
		if (!matrix.isApplicable(col, row)) {
			labels.addLabel("REALFIRE_NULL3");
			return;
		}
		// In details mode no letter-based label is chosen, since details is neither objects,
		// fields nor assignable.
		String access = String.valueOf(getDataValue(col, row));
		ItemType type = getItemType();
		if (type == ItemType.objects)
			labels.addLabel("OBJECT_SECURITY_IMAGE");
		else if (type == ItemType.fields)
			labels.addLabel(access.contains("U") ? "ACCESS_WRITE" : access.contains("R") ? "ACCESS_READ" : "ACCESS_NONE");
		else if (type.isAssignable())
			labels.addLabel(access.contains("A") ? "REALFIRE_ASSIGNED" : "REALFIRE_UNASSIGNED");
		if (type != ItemType.details)
			labels.addLabel("REALFIRE_HALIGN_CENTER");
		// The highlight is per row, so every cell of an item whose values differ between the users
		// is marked.
		if (enabled && matrix.hasDistinctValues(matrix.getItem(row)))
			labels.addLabel("REALFIRE_HIGHLIGHT3");
	}

	@Override
	public String getTooltipText(int col, int row) {
		return matrix.getCellText(col, row);
	}
}
