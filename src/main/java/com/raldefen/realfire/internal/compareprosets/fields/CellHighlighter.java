/*
 * Serves the body of the field security grid from a shared FieldPermissionManager: columns are its
 * prosets, rows its visible fields, and each cell reads or writes one FieldPermission as a short
 * access code. Typed edits are parsed into a FieldAccessType and handed back to the manager.
 * Per-cell labels choose the icon and row colouring from the manager's error, change and
 * mixed-access state. Nothing is cached here, so counts and values follow the manager as it
 * changes.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Body of the field security grid: each cell's access code ("", "R" or "U") shown as an access icon,
 * with errored, changed and (when highlighting) mixed rows coloured.
 */
public class CellHighlighter implements GridDataProvider {
	private FieldPermissionManager model;
	private boolean highlight = true;

	public CellHighlighter(FieldPermissionManager model) {
		this.model = model;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	@Override
	public int getRowCount() {
		return model.getVisibleFields().size();
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int col, int row) {
		// An unavailable cell and an available cell with no permission both read as empty text.
		if (!model.isAvailable(col, row))
			return "";
		FieldPermission fp = model.getPermission(col, row);
		return fp == null ? "" : fp.getAccessCode();
	}

	@Override
	public void setDataValue(int col, int row, Object newValue) {
		// Input is trimmed and upper-cased, so " r " becomes R. Blank or null means none, R means
		// read and U means edit; any other text beeps and leaves the cell unchanged.
		String code = newValue == null ? "" : newValue.toString().trim().toUpperCase();
		FieldAccessType type = code.isEmpty() ? FieldAccessType.none
				: code.equals("R") ? FieldAccessType.read : code.equals("U") ? FieldAccessType.edit : null;
		if (type == null) {
			Utils.beep2();
			return;
		}
		model.setAccess(col, row, type);
	}

	@Override
	public void accumulateConfigLabels(LabelStack labels, int col, int row) {
		if (!model.isAvailable(col, row)) {
			labels.addLabel("REALFIRE_NULL3");
			return;
		}
		// The cast holds because getDataValue returns only Strings here.
		String code = (String) getDataValue(col, row);
		labels.addLabel(code.equals("U") ? "ACCESS_WRITE" : code.equals("R") ? "ACCESS_READ" : "ACCESS_NONE");
		// At most one colouring label is added: an error beats a change, which beats the mixed-row
		// highlight. setHighlight(false) switches off only the mixed-row highlight.
		if (model.hasErrorsAt(col, row))
			labels.addLabel("REALFIRE_ERROR_ROW");
		else if (model.isChangedAt(col, row))
			labels.addLabel("REALFIRE_HIGHLIGHT2");
		else if (highlight && model.hasMixedAccess(row))
			labels.addLabel("REALFIRE_HIGHLIGHT3");
	}

	@Override
	public String getTooltipText(int col, int row) {
		return model.getStatusMessage(col, row);
	}
}
