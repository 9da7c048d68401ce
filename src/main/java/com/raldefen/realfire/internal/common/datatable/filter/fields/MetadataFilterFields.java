/*
 * Builds the preset filters for a compared-metadata table, one per diff status; the filter engine
 * matches each against the column labelled "Diff", ignoring case, and compares that column's text
 * with the status label.
 */
package com.raldefen.realfire.internal.common.datatable.filter.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters of compared metadata components by the label their "Diff" column filters on.
 */
public class MetadataFilterFields {

	public static List<DatatableFilter> create() {
		List<DatatableFilter> filters = new ArrayList<>();
		// The array fixes the order of the returned list: added, modified, deleted, then same.
		for (DiffStatus status : new DiffStatus[] { DiffStatus.added, DiffStatus.modified, DiffStatus.deleted, DiffStatus.same }) {
			filters.add(new DatatableFilter().setName("Diff: " + status.getUILabel())
					.setItems(Dtils.listOf(new DatatableFilterItem("Diff", FilterOperator.equals, status.getUILabel()))));
		}
		return filters;
	}
}
