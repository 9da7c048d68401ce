package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

/**
 * Body of the object security grid: each cell's ObjectPermission, painted as access icons, with
 * changed, errored and (when enabled) differing rows highlighted. Access changes go through the
 * toolbar, not by editing cells.
 */
public class DifferenceHighlighter implements GridDataProvider {
	private ObjectPermissionSet model;
	private boolean enabled = true;

	public DifferenceHighlighter(ObjectPermissionSet model) {
		this.model = model;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int getRowCount() {
		return model.getVisibleObjects().size();
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}

	@Override
	public Object getDataValue(int col, int row) {
		return model.isAvailable(col, row) ? model.getPermission(col, row) : null;
	}

	@Override
	public void setDataValue(int col, int row, Object newValue) {
		// access is changed from the toolbar only
		Utils.beep2();
	}

	@Override
	public void accumulateConfigLabels(LabelStack labels, int col, int row) {
		if (!model.isAvailable(col, row)) {
			labels.addLabel("REALFIRE_NULL3");
			return;
		}
		labels.addLabel("OBJECT_SECURITY_IMAGE");
		if (model.isErrored(col, row))
			labels.addLabel("REALFIRE_ERROR_ROW");
		else if (model.isChanged(col, row))
			labels.addLabel("REALFIRE_HIGHLIGHT2");
		else if (enabled && model.hasConflictingAccess(row))
			labels.addLabel("REALFIRE_HIGHLIGHT3");
	}

	@Override
	public String getTooltipText(int col, int row) {
		return model.getDescription(col, row);
	}
}
