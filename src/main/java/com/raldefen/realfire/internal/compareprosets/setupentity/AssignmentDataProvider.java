/*
 * Adapts a ProsetEntityMatrix to a NatTable-based grid, with one column per profile/permset and
 * one row per entity. Cells read and write AssignType values through the model, so all edit state
 * lives in the model. The label accumulator turns the model's per-cell state into style labels,
 * and tooltips show the model's validation message.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

/**
 * Populates and handles data population for assignment cells.
 *
 */
public class AssignmentDataProvider implements GridDataProvider, IConfigLabelAccumulator {
	private ProsetEntityMatrix model; 
    /**
     * When true, rows the model reports as mixed get a highlight label. It defaults to true.
     */
    private boolean highlightRows = true;
	
	public AssignmentDataProvider(ProsetEntityMatrix model) {
		super();
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getEntities().size();
	}

	@Override
	public int getColumnCount() {
		return model.getProsets().size();
	}
	
	/**
	 * Gets the value of cell
	 */

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return getAssignmentAt(columnIndex, rowIndex);
	}
	
	@Override
	public Object getDisplayValue(int columnIndex, int rowIndex) {
		AssignType assignType = getAssignmentAt(columnIndex, rowIndex);
		// Only assigned shows as "A". Unassigned, null and any other type show as blank.
		return assignType == AssignType.assigned ? "A" : "";
	}

	
	/**
	 * Handles edit value of cell
	 */
	@Override
	public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
		// Blank input means unassigned. Other input must be an exact enum constant name, such as
		// "assigned". A name valueOf rejects, such as "x", falls back to null.
		AssignType type = Dtils.isBlank(newValue) ? AssignType.unassigned :
			 Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);

		// Rejected input only beeps and leaves the model unchanged.
		if(type == null) {
			Utils.beep();
			return;
		}		
		
		model.setAssignType(columnIndex, rowIndex, type);
	}

	private AssignType getAssignmentAt(int columnIndex, int rowIndex) {
		return model.getAssignType(columnIndex, rowIndex);
		
	}
	
	/**
	 * The order decides the labels. An unavailable cell gets only NULL3, and a non-editable cell
	 * gets only NULL2. Otherwise at most one of error, changed or mixed is added, with error
	 * taking precedence. Then centering is always added, plus UNASSIGNED, or ASSIGNED for every
	 * other value including null.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		if(!model.isAvailable(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}
		
		if(!model.isEditable(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_NULL2");
			return;
		}
		
    	if(model.hasErrors(columnPosition, rowPosition)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW"); 
    	} else if(model.isChanged(columnPosition, rowPosition)) { 
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
    	} else if(this.highlightRows && model.isMixed(rowPosition)) { 
			configLabels.addLabel("REALFIRE_HIGHLIGHT3");
    	} 
    	

    	configLabels.addLabel("REALFIRE_HALIGN_CENTER");
    	if(this.getAssignmentAt(columnPosition, rowPosition) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else { 
			configLabels.addLabel("REALFIRE_ASSIGNED");
		} 
	}

	@Override
	public String getTooltipText(int columnPosition, int rowPosition) {
		return this.model.getValidationMessage(columnPosition, rowPosition);
	}

	
	public void setHighlightRows(Boolean highlightRows) {
		this.highlightRows = highlightRows;
	}
}
