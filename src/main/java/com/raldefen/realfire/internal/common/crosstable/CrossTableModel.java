package com.raldefen.realfire.internal.common.crosstable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The rows a cross table shows, after the filter text and the sort key are applied to the
 * source's rows, and the grid settings taken from the source.
 */
public class CrossTableModel<R, C> {
	private final CrossTableSource<R, C> source;
	private final DatagridConfig config;
	private List<R> rows = new ArrayList<>();
	private String filterText;
	private String sortKey;

	public CrossTableModel(CrossTableSource<R, C> source) {
		this.source = source;
		this.config = new DatagridConfig()
				.setRowDataProvider(new ColumnHeaderProvider<>(this))
				.setRowHeight(source.getRowHeight())
				.setEnabled(source.isEditable())
				.setEditable(source.isEditable())
				.setSortable(source.isSortable())
				.setMenuPopulator(source.getMenuPopulator())
				.setSelectionListener(source.getSelectionHandler())
				.setHeaderMenuBuilder(source.getExportMenu());
		rebuild();
	}

	public DatagridConfig getConfig() {
		return config;
	}

	public CrossTableSource<R, C> getSource() {
		return source;
	}

	/**
	 * Rows are kept when any of their cells shows the filter text, ignoring case.
	 */
	public void setFilterText(String filterText) {
		this.filterText = filterText;
		rebuild();
	}

	/**
	 * Sorts the rows by the cells of the column whose label is the key. A blank or unknown key
	 * keeps the source order.
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
		rebuild();
	}

	public void rebuild() {
		List<R> result = new ArrayList<>();
		for (R row : source.getRows()) {
			if (Dtils.isBlank(filterText) || source.getColumns().stream()
					.anyMatch(c -> StringUtils.containsIgnoreCase(getCellDisplay(row, c), filterText)))
				result.add(row);
		}
		C sortColumn = source.getColumns().stream()
				.filter(c -> source.isSortable() && TypeUtils.toString(c).equals(sortKey)).findFirst().orElse(null);
		if (sortColumn != null)
			result.sort(Comparator.comparing(r -> Dtils.firstNotNull(getCellDisplay(r, sortColumn), "")));
		rows = result;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return source.getColumns().size();
	}

	public R getRow(int rowIndex) {
		return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
	}

	public C getColumn(int columnIndex) {
		return columnIndex < 0 || columnIndex >= source.getColumns().size() ? null : source.getColumns().get(columnIndex);
	}

	String getCellDisplay(R row, C column) {
		return source.getProvider() == null ? null : source.getProvider().getCellDisplay(row, column);
	}
}
