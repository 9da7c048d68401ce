package com.raldefen.realfire.internal.common.grid;

import java.util.List;
import java.util.function.Consumer;

/**
 * Column header built from column labels and widths, installed on the config it is made for. As
 * the config's selection listener it passes each selection on to the listener set before it.
 */
public class DatagridSelectionHandler implements Consumer<DatagridSelection>, RowDataProvider {
	private final DatagridConfig config;
	private final List<String> labels;
	private final List<Integer> widths;
	private final Consumer<DatagridSelection> previous;

	public DatagridSelectionHandler(DatagridConfig config, List<String> labels, List<Integer> widths) {
		this.config = config;
		this.labels = labels;
		this.widths = widths;
		this.previous = config.getSelectionListener();
		config.setRowDataProvider(this);
	}

	@Override
	public void accept(DatagridSelection selection) {
		if (previous != null)
			previous.accept(selection);
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return labels.get(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return labels.size();
	}

	/**
	 * A missing or unset width falls back to the config's default width.
	 */
	@Override
	public int getColumnWidth(int columnIndex) {
		Integer width = columnIndex < widths.size() ? widths.get(columnIndex) : null;
		return width == null || width <= 0 ? config.getDefaultColumnWidth() : width;
	}
}
