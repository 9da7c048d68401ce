package com.raldefen.realfire.internal.view.grid;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.List;
import java.util.function.IntPredicate;

/**
 * Keeps a search applied when the record grid refreshes: while any record matches the search,
 * rows of records that don't match, such as a newly fetched batch, stay hidden.
 */
public class RowFilter implements IntPredicate {

	private final SoqlResultsView view;
	private boolean searchMatched;

	public RowFilter(SoqlResultsView view) {
		this.view = view;
	}

	@Override
	public boolean test(int row) {
		List<SfdcRecord> records = view.getQueryState().getRecords();
		// The grid asks for the rows in order, so the matches are counted once per pass.
		if (row == 0) {
			searchMatched = records.stream().anyMatch(SfdcRecord::isHighlighted);
		}
		SfdcRecord record = view.getQueryState().getRecord(row);
		return !searchMatched || record == null || record.isHighlighted();
	}
}
