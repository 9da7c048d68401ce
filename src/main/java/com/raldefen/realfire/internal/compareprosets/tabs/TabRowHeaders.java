/*
 * Supplies the row header of the tab security grid from the shared ProsetTabModel, with one
 * left-aligned, fixed-width row per visible tab, labelled by that tab's UI label.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.common.grid.AlignmentProvider;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row header of the tab security grid: the shown tabs' labels.
 */
public class TabRowHeaders implements AlignmentProvider {
	private ProsetTabModel model;

	public TabRowHeaders(ProsetTabModel model) {
		this.model = model;
	}

	@Override
	public Object getDataValue(int col, int row) {
		// The column argument is ignored. Rows index the model's visible tabs, the same list that
		// sets the row count.
		return model.getVisibleTabs().get(row).getUILabel();
	}

	@Override
	public int getRowCount() {
		return model.getVisibleTabs().size();
	}

	@Override
	public int getColumnWidth(int col) {
		return 250;
	}

	@Override
	public HorizontalAlignmentEnum getAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}
}
