package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.resize.command.InitializeAutoResizeColumnsCommand;
import org.eclipse.nebula.widgets.nattable.util.GCFactory;
import org.eclipse.swt.widgets.Composite;

/**
 * A datagrid built from a GridBuilder, with its row filter applied on each refresh.
 */
public class GridController extends DatagridView {

	private final GridDataProvider body;
	private final IntPredicate rowFilter;
	private int currentBatch;

	public GridController(Composite parent, GridBuilder builder) {
		super(parent, builder.getConfig());
		this.body = builder.getConfig().getTextProvider();
		this.rowFilter = builder.getRowFilter();
		if (builder.isAutoResize()) {
			NatTable table = (NatTable) getControl();
			for (int i = 0; i < table.getColumnCount(); i++) {
				table.doCommand(new InitializeAutoResizeColumnsCommand(table, i, table.getConfigRegistry(), new GCFactory(table)));
			}
		}
		applyRowFilter();
	}

	private void applyRowFilter() {
		if (rowFilter == null) {
			return;
		}
		List<Integer> rejected = new ArrayList<>();
		for (int row = 0; row < body.getRowCount(); row++) {
			if (!rowFilter.test(row)) {
				rejected.add(row);
			}
		}
		hideRows(rejected);
	}

	/**
	 * After a later batch, whose rows come last, the last row is brought into view.
	 */
	public void setCurrentBatch(int currentBatch) {
		this.currentBatch = currentBatch;
	}

	public void refresh() {
		Utils.runInUiThread(() -> {
			applyRowFilter();
			if (currentBatch > 0 && body.getRowCount() > 0) {
				showCell(0, body.getRowCount() - 1);
			}
		});
		refreshGrid();
	}

	public void redraw() {
		redrawGrid();
	}

	public void showAllRows() {
		showAllRows2();
	}

	public void showAllColumns() {
		showAllColumns2();
	}

	/**
	 * Redraws the cells that carry the style label and brings the first of them into view.
	 */
	public void highlightCells(String label) {
		redrawGrid();
		for (int row = 0; row < body.getRowCount(); row++) {
			for (int column = 0; column < body.getColumnCount(); column++) {
				LabelStack labels = new LabelStack();
				body.accumulateConfigLabels(labels, column, row);
				if (labels.hasLabel(label)) {
					showCell(column, row);
					return;
				}
			}
		}
	}

	@Override
	public GridSelection getSelection() {
		return new GridSelection(super.getSelection());
	}

	/**
	 * The column index of the n-th selected column.
	 */
	public int getSelectedColumn(int n) {
		return getSelection().getSelectedColumns().get(n);
	}

	/**
	 * The row index of the n-th selected row.
	 */
	public int getSelectedRow(int n) {
		return getSelection().getSelectedRows().get(n);
	}
}
