/*
 * Adapts an AssignmentModel to the grid: rows are the model's users, columns are its permission
 * sets, and each cell is the assignment between one user and one set. It serves raw values,
 * display text, tooltips and styling labels, and it writes edits back through the model's
 * setAssignType. Cells that the model marks as not applicable hold an empty value, show "NA", and
 * get only the null label.
 */
package com.raldefen.realfire.internal.bulkassigner.permsets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class AssignmentDataProvider implements GridDataProvider, IConfigLabelAccumulator {
	
	private AssignmentModel model;
	private DatagridView gridLayer; 

	public AssignmentDataProvider(AssignmentModel model) {
		this.model = model;
	}
		
	public int getRowCount() {
		return model.getUsers().size();
	}
	
	public int getColumnCount() {
		return model.getProsets().size();
	}
	
	/**
	 * The raw value is the AssignType itself, or an empty string for a cell that is not
	 * applicable.
	 */
	public Object getDataValue(int columnIndex, int rowIndex) {
		if (!model.isApplicable(columnIndex, rowIndex)) return "";
		return getAssignType(columnIndex, rowIndex);
	}
	
	@Override
	public Object getDisplayValue(int columnIndex, int rowIndex) {
		if (!model.isApplicable(columnIndex, rowIndex)) return "NA";
		// Only assigned cells show text; unassigned cells are shown blank.
		return getAssignType(columnIndex, rowIndex) == AssignType.assigned ? "Assigned" : "";
	}
	
	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Blank input maps to unassigned; any other input must equal an AssignType constant name
		// exactly, because valueOf is case-sensitive. For example, "assigned" sets the cell, but
		// "Assigned", the display text, becomes null, so the code beeps and leaves the model
		// unchanged.
		AssignType typeValue = Dtils.isBlank(newValue) ? AssignType.unassigned : Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		if (typeValue == null) {
			Utils.beep2();
			return;
		}
		
		model.setAssignType(columnIndex, rowIndex, typeValue);
	}
	
	private AssignType getAssignType(int columnIndex, int rowIndex) {
		return model.getAssignType(columnIndex, rowIndex);
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int col, int row) {
		// Cells that are not applicable return after one label, so they get no state, alignment,
		// error or change styling.
		if (!model.isApplicable(col, row)) {
			configLabels.addLabel("REALFIRE_NULL");
			return;
		}
		
		// Assignment state
		if (getAssignType(col, row) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");
		
		// Error cell
		if (model.hasError(col, row)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		}
		
		// Changed cell?
		else {
			if (model.isChanged(col, row)) {
				configLabels.addLabel("REALFIRE_HIGHLIGHT2");
			}
		}
	}
	
	@Override
	public String getTooltipText(int columnIndex, int rowIndex) {
		return model.getCellText(columnIndex, rowIndex);
	}

	public AssignmentDataProvider withGridLayer(DatagridView gridLayer) {
		this.gridLayer = gridLayer;
		return this;
	}
	
	
}
