/*
 * Builds a PicklistValuesReport for Account's field given as "RATING". It pumps the display for up
 * to 8 seconds while a ProgressIndicator child remains, then reads the private entries list by
 * reflection. The field must come back as "Rating", so the name lookup is expected to ignore case.
 */
package com.raldefen.realfire.internal.reports.picklistvalues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.reports.picklistvalues.model.PicklistValueReportEntry;
import com.raldefen.realfire.internal.view.soqlresult.ProgressIndicator;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The picklist values report of the stand-in org's Account, for the fields asked for. */
class PicklistValuesReportTest {
	@Test
	@SuppressWarnings("unchecked")
	void listsThePicklistValuesOfTheGivenFields(@TempDir Path workspace) throws Exception {
		var con = StandInConnection.open(workspace);
		Shell shell = new Shell();
		try {
			PicklistValuesReport report = new PicklistValuesReport(shell, con, "Account", List.of("RATING"), false);
			Display display = shell.getDisplay();
			// If the deadline passes first, the loop just ends and the assertions run on whatever
			// entries then holds.
			long end = System.currentTimeMillis() + 8000;
			while (Arrays.stream(report.getChildren()).anyMatch(c -> c instanceof ProgressIndicator)
					&& System.currentTimeMillis() < end) {
				// readAndDispatch returns false when no event is waiting, so the loop sleeps 10 ms
				// instead of spinning.
				if (!display.readAndDispatch())
					Thread.sleep(10);
			}
			// entries is private, so the result is reached through reflection; a rename of that
			// field breaks this lookup.
			Field f = PicklistValuesReport.class.getDeclaredField("entries");
			f.setAccessible(true);
			List<PicklistValueReportEntry> entries = (List<PicklistValueReportEntry>) f.get(report);
			// Traced: the values appear as Cold, Hot, Warm, while their orders are 2, 0 and 1. So
			// the list is not in order sequence.
			assertEquals(List.of("Cold 2", "Hot 0", "Warm 1"), entries.stream().map(e -> e.getValue() + " " + e.getOrder()).toList());
			assertTrue(entries.stream().allMatch(e -> e.isActive() && e.getField().getName().equals("Rating")));
		} finally {
			shell.dispose();
			StandInConnection.close();
		}
	}
}
