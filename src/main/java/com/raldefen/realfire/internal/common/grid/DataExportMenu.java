/*
 * Adds data export entries to the datagrid context menu. Any delegate's items come first. The
 * current column names, both all and selected, the row counts and two record suppliers are then
 * handed to ExportMenu. The suppliers are called only when an export runs, so records are built on
 * demand. A row header column is added only when the grid is reorderable and a row header layer
 * exists. The field lists and toRecord test the same condition, so the header names stay in line
 * with the record keys.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.export.ExportMenu;

import java.util.ArrayList;
import java.util.List;

public class DataExportMenu implements MenuPopulator {
	private MenuPopulator delegateMenu;
	private GridDataProvider rowSource;
	private RowDataProvider columnSource;
	private ExportMenu exporter = new ExportMenu();	
	private DatagridView selectionSource;
	private AlignmentProvider rowSourceLayer;
	private DatagridConfig config;
	private String headerName;

	public DataExportMenu(DatagridView selectionSource, DatagridConfig config,
			RowDataProvider columnSource, AlignmentProvider rowSourceLayer, GridDataProvider rowSource,
			MenuPopulator delegateMenu) {
		super();
		this.selectionSource = selectionSource;
		this.config = config;
		this.rowSourceLayer = rowSourceLayer;
		this.columnSource = columnSource;
		this.rowSource = rowSource;
		this.delegateMenu = delegateMenu;
		this.headerName = Dtils.firstNotBlank(config.getTitle(), "<row header>");
	}

	@Override
	public void populateMenu(MenuRequest req) {
		MenuBuilder menuBuilder = req.getMenu();
		
		// The delegate's entries are listed first, with a separator before the export entries.
		if (delegateMenu != null) {
			delegateMenu.populateMenu(req);
			menuBuilder.addSeparator();			
		}
		
		// all columns
		List<Field> fields = new ArrayList<>();
		// prepare the export columnRange. First column is the row header
		for (int i = 0; i < columnSource.getColumnCount(); i++) {
			// Column names are read from row 0 of the column source. For example, 3 columns give 3
			// fields, or 4 once the row header is added at index 0.
			Object value = columnSource.getDataValue(i, 0);
			fields.add(new Field(TypeUtils.toString(value)));
		}
		if (config.isReorderable() && rowSourceLayer != null) {
			fields.add(0, new Field(headerName)); // add the row header name
		}
				
		// column selection
		List<Field> colSelection = new ArrayList<>();

		// get the selected columns
		DatagridSelection selection = req.getSelection();
		// Selected column indexes are mapped to their header text in the same way, keeping the
		// order of the selection.
		for (int i = 0; i < selection.getSelectedColumnCount(); i++) {
			Object value = columnSource.getDataValue(selection.getSelectedColumns().get(i), 0);
			colSelection.add(new Field(TypeUtils.toString(value)));
		}
		if (config.isReorderable() && rowSourceLayer != null) {
			colSelection.add(0, new Field(headerName)); // add the row header name
		}

		// The total row count comes from the row header layer when there is one, and from the body
		// data otherwise. The lambdas defer record collection until an export item is chosen.
		exporter.addMenuItems("Data Export", menuBuilder,
				colSelection, fields, 
				selection == null ? 0 : selection.getSelectedRowCount(),
				rowSourceLayer != null ? rowSourceLayer.getRowCount() : rowSource.getRowCount(), 
				() -> { return collectSelectedRecords(); },
				() -> { return collectAllRecords(); },
				config.getContextMenuBuilder(), config.getHeaderMenuBuilder()
		);
	}

	/**
	 * Walks every body row in order, giving one record per row.
	 */
	private List<Record> collectAllRecords() {
		List<Record> records = new ArrayList<>();
		int rowCount = rowSource.getRowCount();
		for (int row = 0; row < rowCount; row++) {
			records.add(toRecord(row));
		}
		return records;
	}

	/**
	 * Reads the selection from the view at the moment of export and converts each selected row
	 * index.
	 */
	private List<Record> collectSelectedRecords() {
		List<Record> records = new ArrayList<>();
		DatagridSelection selection = selectionSource.getSelection();
		for (int row = 0; row < selection.getSelectedRowCount(); row++) {
			records.add(toRecord(selection.getSelectedRows().get(row)));
		}
		return records;
	}

	/**
	 * Keys each cell by its column header text and stores the display value, not the raw value.
	 * The row header value, when included, is set before the columns.
	 */
	private Record toRecord(int row) {
		Record record = new Record();
		if (config.isReorderable() && rowSourceLayer != null) {
			record.set(headerName,  rowSourceLayer.getDataValue(0, row));
		}

		for (int col = 0; col < columnSource.getColumnCount(); col++) {
			record.set(columnSource.getDataValue(col, 0).toString(), rowSource.getDisplayValue(col, row));
		}
		return record;
	}
}
