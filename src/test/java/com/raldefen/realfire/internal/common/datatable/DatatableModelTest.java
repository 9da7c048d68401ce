/*
 * Each test gets a new three-row table built by the constructor: Acme with 10, Globex with 2 and
 * acme with no amount. The table comes from a DataTableBuilder with a Name column and a numeric
 * Amount column whose setter writes edits back into the row map. Filter runs happen off the UI
 * thread and report status strings into the statuses list, so the filter tests wait on those
 * strings or on the job queue. Sorting and editing act on the model directly.
 */
package com.raldefen.realfire.internal.common.datatable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;
import com.raldefen.realfire.internal.connection.StandInConnection;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A table's model: saved filters and search text narrow the rows in the background, columns sort and take edits by type. */
class DatatableModelTest {
	@BeforeAll
	static void workspace(@TempDir Path dir) throws Exception {
		StandInConnection.useWorkspace(dir); // reporting to the UI thread reads the workspace's debug settings
	}

	private final List<String> statuses = new ArrayList<>();
	/**
	 * Each status the table reports is appended here, so the last entry is always the newest.
	 */
	private final DataTableBuilder<Map<String, Object>> table = new DataTableBuilder<Map<String, Object>>()
			.setRecordsLabel("Rows").setStatusConsumer(statuses::add);
	private final ColumnDefinition<Map<String, Object>> amount;
	private final DatatableModel<Map<String, Object>> model;

	DatatableModelTest() {
		table.addColumn("Name", 100, r -> r.get("Name"));
		amount = table.addNumericColumn("Amount", 100, r -> r.get("Amount")).setValueSetter((r, v) -> r.put("Amount", v));
		model = new DatatableModel<>(table);
		// The rows go in as Acme, Globex, acme; getRecord indexes in the unsorted tests rely on
		// this order.
		model.setRecords(new ArrayList<>(List.of(row("Acme", 10), row("Globex", 2), row("acme", null))));
	}

	private static Map<String, Object> row(String name, Object amount) {
		Map<String, Object> r = new HashMap<>();
		r.put("Name", name);
		r.put("Amount", amount);
		return r;
	}

	private List<Object> names() {
		return model.getFilteredRecords().stream().map(r -> r.get("Name")).toList();
	}

	/** Filtering runs as a job and reports through the UI thread: pump it until the status says `status`. */
	private void awaitStatus(String status) throws InterruptedException {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 5000;
		// Stops once the status has been seen or after 5 seconds; the assertion then requires that
		// status to be the latest one, not just an earlier report.
		while (!statuses.contains(status) && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
		assertEquals(status, statuses.get(statuses.size() - 1));
	}

	@Test
	void savedFilterAndSearchTextNarrowTheRows() throws Exception {
		model.setFilter(new DatatableFilter().setName("Acme")
				.setItems(List.of(new DatatableFilterItem("name", FilterOperator.equals, "ACME"))));
		awaitStatus("2 of 3 Rows (Filter: Acme)");
		assertEquals(List.of("Acme", "acme"), names());

		// search text matches the shown value of any column: 10 shows as "10", the blank amount as ""
		model.setTextFilter("10", null);
		// The count is still out of all 3 rows, and the saved filter's name stays in the status
		// alongside the search text.
		awaitStatus("1 of 3 Rows (Filter: Acme)");
		assertEquals(List.of("Acme"), names());
	}

	/** New rows while the old ones are still filtered: the old rows' run, ending last, leaves the new rows shown. */
	@Test
	void aFilterRunOvertakenByANewerOneLeavesTheNewerRows() throws Exception {
		CountDownLatch filtering = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// For every row except Initech the check blocks until release, so the first run stalls
		// inside the filter while the newer rows arrive.
		table.setRecordFilter(r -> {
			filtering.countDown();
			try {
				return r.get("Name").equals("Initech") || release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		model.applyFilter(null);
		// Waits until the first run is inside the filter before replacing the rows.
		assertTrue(filtering.await(5, TimeUnit.SECONDS));
		model.setRecords(new ArrayList<>(List.of(row("Initech", 1))));
		model.applyFilter(null);
		// Releasing only now lets the first run finish after the second one has started.
		release.countDown();
		// Waits for the background filter jobs to finish before reading the shown rows.
		StandInConnection.awaitJobs(5000);
		assertEquals(List.of("Initech"), names());
	}

	@Test
	void sortsNumbersByValueBlanksFirstAndStoresEditsByColumnType() {
		// Column 1 is Amount; ascending puts the blank first, then 2, then 10, which is order by
		// value; by text, 10 would come before 2.
		model.sortByColumn(1, SortDirectionEnum.ASC, false);
		assertEquals(List.of("acme", "Globex", "Acme"), names());
		model.sortByColumn(1, SortDirectionEnum.DESC, false);
		assertEquals(List.of("Acme", "Globex", "acme"), names());
		// Sorting the same column again replaces its sort state instead of adding a second one.
		assertEquals(1, model.getSortStates().size());

		Map<String, Object> first = model.getRecord(0);
		// Because Amount is numeric, the text 12.5 is stored as the number 12.5 and shown with two
		// decimals.
		model.setCellValue(amount, first, "12.5");
		assertEquals(12.5, first.get("Amount"));
		assertEquals("12.50", model.formatValue(amount, first));
	}

	@Test
	void sortsDatesByValue() {
		table.addColumn("Closed", ColumnType.date, 100, r -> r.get("Closed"));
		model.getRecord(0).put("Closed", LocalDate.of(2024, 3, 1));
		model.getRecord(1).put("Closed", LocalDate.of(2023, 12, 31));
		model.getRecord(2).put("Closed", LocalDate.of(2024, 1, 15));
		// Column 2 is the Closed column just added; the rows order by the dates set above, not by
		// name.
		model.sortByColumn(2, SortDirectionEnum.ASC, false);
		assertEquals(List.of("Globex", "acme", "Acme"), names());
	}
}
