/*
 * Adapts GroupAssignmentModel to the grid, with one row per user and one column per group, each
 * cell holding an AssignType. It parses edited values back into the model and shows text only for
 * assigned cells. It also tags cells with style labels for assignment state, errors and pending
 * changes.
 */
package com.raldefen.realfire.internal.bulkassigner.groups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.bulkassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class GroupDataProvider implements GridDataProvider, IConfigLabelAccumulator {
	private GroupAssignmentModel model;
	private DatagridView grid;

	public GroupDataProvider(GroupAssignmentModel model) {
		this.model = model;
	}

	@Override
	public int getRowCount() {
		return model.getUsers().size();
		
	}

	@Override
	public int getColumnCount() {
		return model.getGroups().size();
	}

	@Override
	public Object getDataValue(int col, int row) {
		return getAssignType(col, row);
	}
	
	@Override
	public void setDataValue(int col, int row, Object newValue) {
		// Blank input means unassigned; any other text must match an AssignType name exactly, so
		// 'assigned' works while 'Yes' beeps and leaves the cell as it was.
		AssignType assignType = Dtils.isBlank(newValue) ? AssignType.unassigned 
				: Dtils.tryOf(() -> AssignType.valueOf(newValue.toString())).orElse(null);
		if(assignType == null) {
			Utils.beep2();
			return;
		}
		model.setAssignType(col, row, assignType);
	}
	
	private AssignType getAssignType(int col, int row) {
		return model.getAssignType(col, row);
	}

	@Override
	public Object getDisplayValue(int col, int row) {
		return getAssignType(col, row) == AssignType.assigned ? "Assigned" : "";
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int col, int row) {
		// Any value other than unassigned gets the assigned style.
		if(getAssignType(col, row) == AssignType.unassigned) {
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		} else {
			configLabels.addLabel("REALFIRE_ASSIGNED");
		}
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");
		
		// Errors take precedence over the pending-change highlight, so a failed changed cell shows
		// only the error style.
		if(model.hasErrors(col, row)) {
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		} else if(model.isChanged(col, row)) {
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		}
	}

	@Override
    public String getTooltipText(int col, int row) {
	    return model.getNote(col, row);
    }

	/**
	 * Returns itself so calls can be chained.
	 */
	public GroupDataProvider setGrid(DatagridView grid) {
		this.grid = grid;
		return this;
    }
}
