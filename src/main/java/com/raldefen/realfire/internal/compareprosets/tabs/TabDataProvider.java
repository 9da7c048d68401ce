/*
 * Adapts a ProsetTabModel to the grid: visible tabs are rows, visible prosets are columns, and
 * each cell is the TabAssignType the model holds for that pair. Edits parse the new value into a
 * TabAssignType and write it back through the model. accumulateConfigLabels picks a cell's style
 * labels from its availability, error and modified state and its assign type.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class TabDataProvider implements GridDataProvider, IConfigLabelAccumulator
{
	private ProsetTabModel model;
	private DatagridView grid;
	/**
	 * Controls only the mixed-assignment highlight; it starts true and the panel sets it from its
	 * own toggle.
	 */
	private boolean highlightEnabled;

	public TabDataProvider(ProsetTabModel model)
	{
		this.highlightEnabled = true;
		this.model = model;
	}


	@Override
	public int getRowCount()
	{
		return model.getVisibleTabs().size();
	}


	@Override
	public int getColumnCount()
	{
		return model.getVisibleProsets().size();
	}


	@Override
	public Object getDataValue(int colIndex, int rowIndex)
	{
		return getAssignType(colIndex, rowIndex);
	}


	@Override
	public Object getDisplayValue(int colIndex, int rowIndex)
	{
		TabAssignType at = getAssignType(colIndex, rowIndex);

		// DefaultOn and DefaultOff get display text; any other type, such as Unassigned, shows as
		// an empty string.
		switch(at)
		{
			case DefaultOn:
				return "Default On";

			case DefaultOff:
				return "Default Off";

			default:
				return "";
		}
	}


	@Override
	public void setDataValue(int colIndex, int rowIndex, Object newValue)
	{
		// Blank input means Unassigned; otherwise the text must match a constant name exactly,
		// e.g. "DefaultOn" parses, while the display text "Default On" makes valueOf fail and at
		// becomes null.
		TabAssignType at = Dtils.isBlank(newValue) ? TabAssignType.Unassigned : Dtils.tryOf(() -> TabAssignType.valueOf(newValue.toString())).orElse(null);

		// An unparseable value is rejected with Utils.beep2 and the model is not changed.
		if(at == null)
		{
			Utils.beep2();
			return;
		}

		model.setAssignType(colIndex, rowIndex, at);
	}


	private TabAssignType getAssignType(int colIndex, int rowIndex)
	{
		return model.getAssignType(colIndex, rowIndex);
	}


	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex)
	{

		// An unavailable cell gets only this label and none of the styling below.
		if(!model.isAvailable(colIndex, rowIndex))
		{
			configLabels.addLabel("REALFIRE_NULL3");
			return;
		}

		// Error outranks modified, and modified outranks the mixed-assignment highlight, so at
		// most one of these three labels is added.
		if(model.hasErrors(colIndex, rowIndex))
		{
			configLabels.addLabel("REALFIRE_ERROR_ROW");
		}
		else if(model.isModifiedAt(colIndex, rowIndex))
		{
			configLabels.addLabel("REALFIRE_HIGHLIGHT2");
		}
		else
		{
			if(highlightEnabled && model.hasMixedAssignments(rowIndex))
				configLabels.addLabel("REALFIRE_HIGHLIGHT3");
		}

		configLabels.addLabel("REALFIRE_HALIGN_CENTER");

		// Every available cell also gets centre alignment and one assignment label: unassigned,
		// assigned for DefaultOn, or assigned-disabled for any other type such as DefaultOff.
		TabAssignType at = getAssignType(colIndex, rowIndex);

		if(at == TabAssignType.Unassigned)
		{
			configLabels.addLabel("REALFIRE_UNASSIGNED");
		}
		else
		{
			configLabels.addLabel(at.isDefaultOn() ? "REALFIRE_ASSIGNED" : "REALFIRE_ASSIGNED_DISABLED");
		}

	}


	@Override
	public String getTooltipText(int colIndex, int rowIndex)
	{
		return model.getValidationMessage(colIndex, rowIndex);
	}


	public TabDataProvider setGrid(DatagridView grid)
	{
		this.grid = grid;
		return this;
	}


	/**
	 * Takes effect on the next redraw; the panel calls grid.redrawGrid after changing it.
	 */
	public void setHighlightEnabled(Boolean enabled)
	{
		this.highlightEnabled = enabled;
	}

}
