/*
 * Answers the cross table's cell requests by asking CompareModel with the column's field first and
 * the row's value item second. Reads, edits and display text all go through the same getValue and
 * setValue pair. It also picks at most one style name per cell from the model's state and the
 * panel's highlightDifferences flag.
 */
package com.raldefen.realfire.internal.compare;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.common.crosstable.CrossTableCellProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges the cross table of the compare panel to its model. Cell edits go straight into the model.
 */
class PageLoader implements CrossTableCellProvider<ValueItem, FieldItem> {

	private final ComparePanel panel;
	private final CompareModel model;

	public PageLoader(ComparePanel panel, CompareModel model) {
		this.panel = panel;
		this.model = model;
	}

	@Override
	public Object getCellValue(ValueItem rowItem, FieldItem columnItem) {
		return model.getValue(columnItem, rowItem);
	}

	@Override
	public void setCellValue(ValueItem rowItem, FieldItem columnItem, Object value) {
		model.setValue(columnItem, rowItem, value);
	}

	@Override
	public List<String> getRowStyles(ValueItem rowItem, FieldItem columnItem) {
		// One style per cell; the order of the branches gives precedence.
		List<String> list = new ArrayList<>();
		// A cell without a record gets only REALFIRE_NULL3, even when its row is added or deleted.
		if (!model.hasRecord(columnItem, rowItem)) {
			list.add("REALFIRE_NULL3");
		} else if (model.isErrored(columnItem, rowItem)) {
			list.add("REALFIRE_ERROR_ROW");
		} else if (model.isNewRecord(columnItem, rowItem)) {
			list.add("REALFIRE_NEW_DARK1");
		} else if (model.isDeletedValue(columnItem, rowItem)) {
			list.add("REALFIRE_DELETED");
		} else if (model.isRecordUpdated(columnItem, rowItem)) {
			list.add("REALFIRE_UPDATED_DARK1");
		} else if (model.isAdded(rowItem)) {
			list.add("REALFIRE_NEW");
		} else if (model.isDeleted(rowItem)) {
			list.add("REALFIRE_DELETED");
		} else if (panel.highlightDifferences && model.isValueChanged(columnItem, rowItem)) {
			list.add("REALFIRE_UPDATED");
		}
		// Empty when no state applies, which leaves the cell unstyled.
		return list;
	}

	@Override
	public String getCellDisplay(ValueItem rowItem, FieldItem columnItem) {
		// Shows the same value that getCellValue returns, as text.
		return TypeUtils.toString(model.getValue(columnItem, rowItem));
	}
}
