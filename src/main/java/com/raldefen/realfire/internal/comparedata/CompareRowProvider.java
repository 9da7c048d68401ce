/*
 * Adapts a CompareDataModel to the cross-table cell callbacks. Reads, writes and display text go
 * straight to the model, with the arguments reordered to the model's (field, record) order. Each
 * cell gets at most one style, chosen by a fixed precedence.
 */
package com.raldefen.realfire.internal.comparedata;

import com.raldefen.realfire.internal.common.crosstable.CrossTableCellProvider;

import java.util.ArrayList;
import java.util.List;

class CompareRowProvider implements CrossTableCellProvider<CompareRecord, CompareField> {

	private CompareDataModel comparison;
	final CompareDataView view;

	public CompareRowProvider(CompareDataView view, CompareDataModel comparison) {
		this.view = view;
		this.comparison = comparison;
	}

	@Override
	public Object getCellValue(CompareRecord rowItem, CompareField columnItem) {
		return comparison.getCellValue(columnItem, rowItem);
	}

	@Override
	public void setCellValue(CompareRecord rowItem, CompareField columnItem, Object value) {
		comparison.setCellValue(columnItem, rowItem, value);
	}

	/**
	 * With no record the cell gets the null style; otherwise the first match wins, in this order:
	 * errored, new cell, deleted cell, updated cell, row added, row deleted, then a changed value
	 * (only while the view's showUpdates is on). When nothing matches, the list is empty.
	 */
	@Override
	public List<String> getRowStyles(CompareRecord rowItem, CompareField columnItem) {
		List<String> list = new ArrayList<>();
		boolean hasRecord = comparison.hasRecord(columnItem, rowItem);
		if (!hasRecord) {
			list.add("REALFIRE_NULL3");
		} else {
			if (comparison.isCellErrored(columnItem, rowItem)) {
				list.add("REALFIRE_ERROR_ROW");
			} else if (comparison.isCellNew(columnItem, rowItem)) {
				list.add("REALFIRE_NEW_DARK1");
			} else if (comparison.isCellDeleted(columnItem, rowItem)) {
				list.add("REALFIRE_DELETED");
			} else if (comparison.isCellUpdated(columnItem, rowItem)) {
				list.add("REALFIRE_UPDATED_DARK1");
			} else if (comparison.isRowAdded(rowItem)) {
				list.add("REALFIRE_NEW");
			} else if (comparison.isRowDeleted(rowItem)) {
				list.add("REALFIRE_DELETED");
			} else if (view.showUpdates && comparison.isValueChanged(columnItem, rowItem)) {
				list.add("REALFIRE_UPDATED");
			}
		}
		return list;
	}

	@Override
	public String getCellDisplay(CompareRecord rowItem, CompareField columnItem) {
		return comparison.getCellDisplay(columnItem, rowItem);
	}
}
