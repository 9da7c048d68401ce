/*
 * Supplies cell values and style labels for the permissions grid straight from a
 * ProsetPermissionsMatrix, with visible fields as rows and visible prosets as columns. Reads and
 * writes go through the model, and the labels decide how each cell is drawn and whether it looks
 * editable.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class PermissionsDataProvider implements GridDataProvider, IConfigLabelAccumulator {

	private ProsetPermissionsMatrix model;
	private DatagridView grid;
	private boolean highlightRows;
	
	public PermissionsDataProvider(ProsetPermissionsMatrix model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getVisibleFields().size();
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int col, int row) {
		if(! model.isApplicableAt(col, row)) return "";		
		return assignTypeAt(col, row);
	}

	@Override
	public void setDataValue(int col, int row, Object newValue) {
		// Edits are ignored on cells that are not applicable or not custom, the same cells the
		// labels below mark.
		if(! model.isApplicableAt(col, row)) return;		
		if(! model.isCustomAt(col, row)) return; // Assignment not allowed
		
		// Blank input means unassigned. Any other text must match an AssignType constant name
		// exactly, such as "assigned"; otherwise the result is null.
		AssignType assignType = Dtils.isBlank(newValue) ? AssignType.unassigned : 
									Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		
		// Input that does not parse beeps and leaves the cell unchanged.
		if(assignType == null) {
			Utils.beep2();
			return;
		}
		
		model.setAssignType(col, row, assignType);
	}

	private AssignType assignTypeAt(int col, int row) {
		return model.getAssignType(col, row);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int col, int row) {
		// A cell that is not applicable gets only this label and none of those below.
		if(! model.isApplicableAt(col, row)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}
		
		// A cell that is not custom still falls through, so it also gets its assigned or
		// unassigned label and any highlight.
		if(! model.isCustomAt(col, row)) {
			configLabels.addLabel("REALFIRE_NULL2"); // indicating non-editable
		}
		
		if(assignTypeAt(col, row) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}
		
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// At most one of these three highlights is added. Errors come first, then assigned cells,
		// then rows with mixed values when highlighting is on.
		if(model.hasErrorsAt(col, row)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if(model.isAssigned(col, row)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		} else if(highlightRows && model.isFieldMixed(row)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT3");
		}
	}

	@Override
	public String getTooltipText(int col, int row) {
		return model.getErrorMessage(col, row);
	}
	
	public PermissionsDataProvider setGrid(DatagridView grid) {
		this.grid = grid;
		return this;
	}

	public void setHighlightRows(boolean highlightDifferences) {
		this.highlightRows = highlightDifferences;
	}

}
