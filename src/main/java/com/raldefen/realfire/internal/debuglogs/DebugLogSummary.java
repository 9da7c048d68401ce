/*
 * Builds an entry-count label from two list sizes, e.g. 5 of 5 gives "Showing 5 Entries" and 3 of
 * 5 gives "Showing 3 of 5 Entries".
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

public class DebugLogSummary {

	public static String summarize(List<?> filtered, List<?> all) {
		return filtered.size() == all.size()
				? "Showing " + Utils.formatLongNumber(filtered.size()) + " Entries"
				: "Showing " + Utils.formatLongNumber(filtered.size()) + " of "
						+ Utils.formatLongNumber(all.size()) + " Entries";
	}
}
