/*
 * Keeps the file as mutable string lists, one per record, and shows them in a NatTable-based grid
 * through the inner providers. view is either rows itself or a sorted copy holding the same list
 * objects, so a grid position maps back to a file position by identity (indexOf, after). Each edit
 * calls changed, which marks dirty, notifies the listener, re-sorts and refreshes the grid.
 * Highlights are keyed by row object, so they follow a row through any sort; their bits are column
 * positions, which is why a column change drops them.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.grid.AlignmentProvider;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.grid.GridDataProvider;
import com.raldefen.realfire.internal.common.grid.RowDataProvider;
import com.raldefen.realfire.internal.common.grid.SortState;
import com.raldefen.realfire.internal.editor.csveditor2.CsvDocument;
import com.raldefen.realfire.internal.ui.Utils;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A CSV file in a grid, held in memory. Rows are shown in the order of the sort states; edits,
 * row and column changes apply to the file's own order, which saveChanges writes back.
 * Highlights belong to rows and are cleared when columns change.
 */
public class CsvTable {

	/**
	 * Label added to a highlighted cell's label stack in Body.accumulateConfigLabels.
	 */
	private static final String HIGHLIGHT = "REALFIRE_HIGHLIGHT";

	private final File file;
	private final CsvEditorState state;
	private List<String> headers = new ArrayList<>();
	private List<List<String>> rows = new ArrayList<>();
	/**
	 * Starts as the very same list as rows; applySort swaps in a sorted copy only while sort
	 * states exist.
	 */
	private List<List<String>> view = rows;
	private final List<SortState> sortStates = new ArrayList<>();
	/**
	 * Identity keys: two rows with equal values keep separate marks, and editing a cell does not
	 * orphan the entry as a value-hashed key would after the list changes.
	 */
	private final Map<List<String>, BitSet> highlights = new IdentityHashMap<>();
	private final DatagridView grid;
	private boolean dirty;
	/**
	 * A no-op default lets load and changed call it before any listener is set.
	 */
	private Runnable dirtyListener = () -> {};

	public CsvTable(Composite parent, File file, CsvEditorState state) {
		this.file = file;
		this.state = state;
		// Rows are read before the grid is created, since the providers below read headers and
		// view.
		load();
		// The editable flag drives both the grid's editability and its edit rule; the grid's
		// refresh action saves instead of reloading.
		DatagridConfig config = new DatagridConfig().setTextProvider(new Body()).setRowDataProvider(new Header())
				.setAlignmentProvider(new RowNumbers()).setMenuPopulator(new CsvTableMenuContributor(this, state))
				.setSortModel(new ColumnSortModel(this)).setSortable(true).setEditable(state.isEditable())
				.setEditableRule(state.isEditable() ? IEditableRule.ALWAYS_EDITABLE : IEditableRule.NEVER_EDITABLE)
				.setNullDisplay("").setRefreshAction(this::saveChanges);
		grid = new DatagridView(parent, config);
	}

	public Control getControl() {
		return grid.getControl();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirtyListener(Runnable dirtyListener) {
		this.dirtyListener = dirtyListener;
	}

	private void load() {
		CsvFileReader reader = new CsvFileReader(file);
		headers = new ArrayList<>(reader.getFieldNames());
		List<List<String>> read = new ArrayList<>();
		// Each record becomes an ArrayList of exactly headers.size() values, mutable so column
		// inserts and removals can change it in place.
		reader.forEachRow(r -> read.add(IntStream.range(0, headers.size()).mapToObj(r::getValue)
				.collect(Collectors.toCollection(ArrayList::new))));
		rows = read;
		highlights.clear();
		dirty = false;
		dirtyListener.run();
		applySort();
	}

	private String cell(int row, int column) {
		// The row is a grid (view) position; any index out of range gives null instead of
		// throwing.
		return row >= 0 && row < view.size() && column >= 0 && column < headers.size() ? view.get(row).get(column) : null;
	}

	/**
	 * Re-sorts the shown rows and redraws the grid.
	 */
	private void changed(boolean modified) {
		// Only saveChanges or load clears dirty; a sort passes false and leaves it as it was.
		dirty |= modified;
		if (modified) {
			dirtyListener.run();
		}
		applySort();
		if (grid != null) {
			grid.refreshGrid();
		}
	}

	private void applySort() {
		if (sortStates.isEmpty()) {
			view = rows;
			return;
		}
		Comparator<List<String>> order = null;
		for (SortState s : sortStates) {
			// Each comparator compares its own column ignoring case, and later states only break
			// ties; e.g. states [column 2 ASC, column 0 DESC] order by column 2, then by column 0
			// descending.
			Comparator<List<String>> c = (a, b) -> Dtils.compareStringsIgnoreCase(a.get(s.getColumnIndex()), b.get(s.getColumnIndex()));
			c = s.getDirection() == SortDirectionEnum.DESC ? c.reversed() : c;
			order = order == null ? c : order.thenComparing(c);
		}
		// Sorting a copy keeps rows in file order, which saveChanges writes.
		view = new ArrayList<>(rows);
		view.sort(order);
	}

	/**
	 * The place in the file's order just after the shown row; the end when there is no such row.
	 */
	private int after(int row) {
		// For example, when shown row 0 is file row 5, after(0) is 6; a row of -1 or past the end
		// gives the end of the file.
		return row >= 0 && row < view.size() ? indexOf(view.get(row)) + 1 : rows.size();
	}

	private int indexOf(List<String> row) {
		for (int i = 0; i < rows.size(); i++) {
			// Identity comparison, since several rows may hold equal values.
			if (rows.get(i) == row) {
				return i;
			}
		}
		return -1;
	}

	private List<String> blankRow() {
		// A fresh mutable list of nulls, one per column; nCopies by itself is immutable.
		return new ArrayList<>(Collections.nCopies(headers.size(), null));
	}

	public void viewValue(int row, int column) {
		if (column >= 0) {
			// The title counts rows from 1, and a null cell shows as empty text.
			Utils.showTextDialog(headers.get(column) + " - Row#" + (row + 1), Dtils.firstNotNull(cell(row, column), ""));
		}
	}

	public void addRow(int row) {
		addRows(row, 1);
	}

	public void addRows(int row, int count) {
		// New rows go into file order, so under a sort they appear where the sort places them, not
		// necessarily under the clicked row.
		int at = after(row);
		for (int i = 0; i < count; i++) {
			rows.add(at, blankRow());
		}
		// A count of 0 adds nothing and leaves dirty unset, but still re-sorts and redraws.
		changed(count > 0);
	}

	public void duplicateRow(int row) {
		int at = after(row);
		// The values are copied into a new list, so the duplicate is its own row and starts
		// without highlights.
		rows.add(at, new ArrayList<>(view.get(row)));
		changed(true);
	}

	public void deleteRows(DatagridSelection selection) {
		// An identity set, so selecting one of two equal rows deletes only that one; an
		// equals-based set would drop both.
		Set<List<String>> selected = Collections.newSetFromMap(new IdentityHashMap<>());
		// Selected positions past the end of the view are ignored.
		selection.getSelectedRows().stream().filter(r -> r < view.size()).forEach(r -> selected.add(view.get(r)));
		rows.removeIf(selected::contains);
		selected.forEach(highlights::remove);
		changed(!selected.isEmpty());
	}

	private void insertColumn(int at, String name, List<String> values) {
		headers.add(at, name);
		for (int i = 0; i < rows.size(); i++) {
			// values.get(i) pairs with rows in file order, so callers pass exactly one value per
			// row, in that order.
			rows.get(i).add(at, values.get(i));
		}
		// Sort column indexes and highlight bits refer to the old column layout, so both are
		// dropped.
		sortStates.clear();
		highlights.clear();
		changed(true);
	}

	/**
	 * "<start>" places the column first, "<end>" last and a column name right after that column.
	 */
	private int position(String position) {
		if ("<start>".equals(position)) {
			return 0;
		}
		int index = headers.indexOf(position);
		// An unknown name appends at the end; e.g. headers [A, B, C] with position "A" gives 1,
		// placing the column between A and B.
		return index < 0 ? headers.size() : index + 1;
	}

	public void addColumn() {
		NewColumnDialog dialog = new NewColumnDialog(Utils.getModalShell(), headers, null, false);
		if (Utils.isZero(dialog.open())) {
			// A blank default leaves every new cell null.
			insertColumn(position(dialog.getPosition()), dialog.getName(),
					Collections.nCopies(rows.size(), Dtils.isBlank(dialog.getDefaultValue()) ? null : dialog.getDefaultValue()));
		}
	}

	public void addColumns() {
		String names = Utils.promptInput("Add Columns", "Column names, separated by commas");
		if (names != null) {
			// For example " Id, Name , " adds Id and Name: pieces are trimmed and blank ones
			// skipped.
			addColumnsAtEnd(Arrays.asList(names.split(",")));
		}
	}

	public void addColumnsFromClipboardLines() {
		String text = Utils.getClipboardText();
		if (text != null) {
			addColumnsAtEnd(Arrays.asList(text.split("\\r?\\n")));
		}
	}

	public void addColumnsFromClipboardCsv() {
		String text = Utils.getClipboardText();
		if (Dtils.isNotBlank(text)) {
			addColumnsAtEnd(Arrays.asList(new CsvParser(new CsvParserSettings()).parseLine(text.trim())));
		}
	}

	private void addColumnsAtEnd(List<String> names) {
		for (String name : names) {
			if (Dtils.isNotBlank(name)) {
				// Each name is inserted on its own, with a re-sort and redraw each time; a name
				// that already exists is added again as a new column.
				insertColumn(headers.size(), name.trim(), Collections.nCopies(rows.size(), null));
			}
		}
	}

	public void duplicateColumn(int column) {
		NewColumnDialog dialog = new NewColumnDialog(Utils.getModalShell(), headers, headers.get(column), true);
		if (Utils.isZero(dialog.open())) {
			// Copies the source column's values in file order into the new column.
			insertColumn(position(dialog.getPosition()), dialog.getName(),
					rows.stream().map(r -> r.get(column)).collect(Collectors.toList()));
		}
	}

	public void renameColumn(int column) {
		String name = Utils.promptInputWithDefault("Rename Column", "New name of column " + headers.get(column),
				headers.get(column));
		if (Dtils.isNotBlank(name)) {
			headers.set(column, name.trim());
			changed(true);
		}
	}

	public void deleteColumn(int column) {
		deleteColumns(Dtils.listOf(column));
	}

	public void deleteColumns(List<Integer> columns) {
		// Highest index first so removals do not shift the ones still to come; e.g. [1, 3, 1]
		// becomes [3, 1]. column must stay an int so r.remove removes by index, not by value.
		List<Integer> sorted = columns.stream().distinct().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		for (int column : sorted) {
			headers.remove(column);
			rows.forEach(r -> r.remove(column));
		}
		sortStates.clear();
		highlights.clear();
		// An empty list still clears sorts and highlights but leaves dirty unset.
		changed(!sorted.isEmpty());
	}

	public void saveChanges() {
		// Writes rows, not view, so the file keeps its own order whatever the sort.
		CsvDocument.write(file, headers, rows);
		dirty = false;
		dirtyListener.run();
		Utils.showInfoStatus("Saved " + file.getName());
	}

	public boolean isRefreshable() {
		return file != null && file.exists();
	}

	/**
	 * Reads the file again; unsaved changes are lost.
	 */
	public void refresh() {
		// The discard question is asked only when there are unsaved changes.
		if (dirty && !Utils.askQuestion("Refresh", "Discard the unsaved changes and read the file again?")) {
			return;
		}
		// load clears highlights and dirty but keeps sortStates, which then order the newly read
		// rows.
		load();
		grid.refreshGrid();
	}

	public void copyColumnName(int column) {
		if (column >= 0) {
			Utils.copyToClipboard(headers.get(column));
		}
	}

	public void copyColumnNamesAsLines() {
		Utils.copyToClipboard(String.join("\n", headers));
	}

	public void copyColumnNamesAsCsv() {
		Utils.copyToClipboard(String.join(",", headers));
	}

	public void scrollToColumn() {
		String name = Utils.promptInput("Scroll to Column", "Column name");
		if (name != null) {
			// Takes the first header equal to the trimmed name ignoring case; with no match
			// nothing happens.
			IntStream.range(0, headers.size()).filter(i -> headers.get(i).equalsIgnoreCase(name.trim())).findFirst()
					.ifPresent(grid::selectColumnInViewport);
		}
	}

	public void scrollToRow() {
		// Input that does not parse gives 0, which lies outside 1 to view.size() and is ignored.
		int row = Dtils.parseIntOrZero(Utils.promptInput("Scroll to Row", "Row number, from 1 to " + view.size()));
		if (row >= 1 && row <= view.size()) {
			grid.selectRowInViewport(row - 1);
		}
	}

	private void highlightWhere(BiPredicate<Integer, Integer> match) {
		for (int r = 0; r < view.size(); r++) {
			for (int c = 0; c < headers.size(); c++) {
				if (match.test(r, c)) {
					// Marks are only added here, so successive highlight actions build up until
					// clearHighlights.
					highlights.computeIfAbsent(view.get(r), k -> new BitSet()).set(c);
				}
			}
		}
		grid.redrawGrid();
	}

	public void highlightMatchingCells(int row, int column) {
		String value = cell(row, column);
		// Checks every cell of the grid; a null value also matches every other null cell.
		highlightWhere((r, c) -> Objects.equals(value, cell(r, c)));
	}

	public void highlightMatchingCellsInRow(int row, int column) {
		String value = cell(row, column);
		highlightWhere((r, c) -> r == row && Objects.equals(value, cell(r, c)));
	}

	public void highlightMatchingCellsInColumn(int row, int column) {
		String value = cell(row, column);
		highlightWhere((r, c) -> c == column && Objects.equals(value, cell(r, c)));
	}

	public void highlightBlankRows() {
		// The predicate ignores c, so every column of a blank row is marked.
		highlightWhere((r, c) -> view.get(r).stream().allMatch(Dtils::isBlank));
	}

	/**
	 * Every row whose values are those of another row.
	 */
	public void highlightDuplicateRows() {
		// Unlike highlights, these sets compare by value: with three equal rows [a, b], the first
		// enters seen and the other two enter repeated, and contains then matches all three, so
		// each is highlighted.
		Set<List<String>> seen = new HashSet<>();
		Set<List<String>> repeated = new HashSet<>();
		view.forEach(r -> {
			if (!seen.add(r)) {
				repeated.add(r);
			}
		});
		highlightWhere((r, c) -> repeated.contains(view.get(r)));
	}

	public void highlightRow(int row) {
		highlightWhere((r, c) -> r == row);
	}

	public void showOnlyHighlightedRows() {
		// All rows are shown first, so rows hidden by an earlier call come back before the
		// unmarked ones are hidden.
		grid.showAllRows2();
		grid.hideRows(IntStream.range(0, view.size()).filter(r -> !highlights.containsKey(view.get(r))).boxed()
				.collect(Collectors.toList()));
	}

	public void clearHighlights() {
		highlights.clear();
		grid.showAllRows2();
		grid.redrawGrid();
	}

	public List<SortState> getSortStates() {
		return sortStates;
	}

	public void sort(int column, SortDirectionEnum direction, boolean accumulate) {
		if (!accumulate) {
			sortStates.clear();
		}
		// One state per column: an existing state for it is removed, so with accumulate the column
		// moves to the last, lowest priority.
		sortStates.removeIf(s -> s.getColumnIndex() == column);
		sortStates.add(new SortState(column, direction));
		// A sort passes false, so it does not mark the file dirty.
		changed(false);
	}

	public void clearSort() {
		sortStates.clear();
		changed(false);
	}

	private class Body implements GridDataProvider {
		@Override
		public Object getDataValue(int column, int row) {
			return cell(row, column);
		}

		@Override
		public void setDataValue(int column, int row, Object value) {
			// row is a view position, but the list edited is shared with rows, so the change lands
			// in file order too; null stays null, anything else becomes its toString.
			view.get(row).set(column, value == null ? null : value.toString());
			changed(true);
		}

		@Override
		public int getColumnCount() {
			return headers.size();
		}

		@Override
		public int getRowCount() {
			return view.size();
		}

		@Override
		public void accumulateConfigLabels(LabelStack labels, int column, int row) {
			// Looked up by the row object, so a highlight stays with its row wherever the sort
			// puts it.
			BitSet marked = row < view.size() ? highlights.get(view.get(row)) : null;
			if (marked != null && marked.get(column)) {
				labels.addLabel(HIGHLIGHT);
			}
		}
	}

	private class Header implements RowDataProvider {
		@Override
		public Object getDataValue(int column, int row) {
			return headers.get(column);
		}

		@Override
		public int getColumnCount() {
			return headers.size();
		}

		@Override
		public int getColumnWidth(int column) {
			// Every column starts 150 wide.
			return 150;
		}
	}

	private class RowNumbers implements AlignmentProvider {
		@Override
		public Object getDataValue(int column, int row) {
			// Numbers are view positions plus 1, not file positions, so they renumber after a
			// sort.
			return row + 1;
		}

		@Override
		public int getRowCount() {
			return view.size();
		}

		@Override
		public int getColumnWidth(int column) {
			return 60;
		}
	}
}
