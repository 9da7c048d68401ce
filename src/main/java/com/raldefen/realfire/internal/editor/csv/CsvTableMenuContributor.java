/*
 * Builds the right-click menu for the CSV grid from a MenuRequest, turning each entry into an
 * action that calls the matching CsvTable method when chosen. Editing entries appear only when the
 * editor state is editable and Refresh only when the table is refreshable. Entries that need a
 * row, a column or a selection are left out when the request has none.
 */
package com.raldefen.realfire.internal.editor.csv;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.grid.MenuPopulator;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class CsvTableMenuContributor implements MenuPopulator {
	private final CsvTable table;
	/**
	 * Only its editable flag is read, once per menu build.
	 */
	private CsvEditorState state;

	public CsvTableMenuContributor(CsvTable table, CsvEditorState settings) {
		this.table = table;
		this.state = settings;
	}

	@Override
	public void populateMenu(MenuRequest mr) {
		MenuBuilder b = mr.getMenu();

		// Each lambda reads mr when the action runs, so it uses the row and column of the click
		// that opened this menu.
		b.addAction(Utils.createAction("View Value", () -> table.viewValue(mr.getRow(), mr.getColumn())));
		b.addContribution(new Separator());

		if(state.isEditable()) {
			b.addAction(Utils.createAction("Add Row", () -> table.addRow(mr.getRow())));
			b.addAction(Utils.createAction("Add Rows", () -> {
				// The prompt shows the row 1-based, so row index 4 reads as Row#5; the answer goes
				// through parseIntOrZero before reaching addRows.
				int rows = Dtils.parseIntOrZero(Utils.promptInput("How many rows?",
						"How many rows you would like to add at Row#" + (mr.getRow() + 1)));
				table.addRows(mr.getRow(), rows);
			}));
			// Row- and column-specific entries are added only for indexes of 0 or more, while Add
			// Row and Add Rows are offered for any index.
			if (mr.getRow() >= 0) {
				b.addAction(Utils.createAction("Duplicate Row", () -> {
					table.duplicateRow(mr.getRow());
				}));
			}
			// Both delete entries act on the whole selection: its rows here, its selected columns
			// below.
			if (mr.hasSelection()) {
				b.addAction(Utils.createAction("Delete Row(s)", () -> {
					table.deleteRows(mr.getSelection());
				}));

			}

			b.addContribution(new Separator());
			b.addAction(Utils.createAction("Add Column", () -> table.addColumn()));
			b.addAction(Utils.createAction("Add Columns", () -> table.addColumns()));
			b.addAction(Utils.createAction("Add Columns from Clipboard Lines", () -> table.addColumnsFromClipboardLines()));
			b.addAction(Utils.createAction("Add Columns from Clipboard CSV", () -> table.addColumnsFromClipboardCsv()));
			if (mr.getColumn() >= 0) {
				b.addAction(Utils.createAction("Duplicate Column", () -> {
					table.duplicateColumn(mr.getColumn());
				}));
				b.addAction(Utils.createAction("Rename Column", () -> {
					table.renameColumn(mr.getColumn());
				}));
				b.addAction(Utils.createAction("Delete Column", () -> {
					table.deleteColumn(mr.getColumn());
				}));
			}
			if (mr.hasSelection()) {
				b.addAction(Utils.createAction("Delete Columns", () -> {
					table.deleteColumns(mr.getSelection().getSelectedColumns());
				}));
			}
			b.addContribution(new Separator());
			b.addAction(Utils.createAction("Save Changes", () -> table.saveChanges()));
		}
		b.addContribution(new Separator());
		
		// Refresh does not depend on the file being editable.
		if(table.isRefreshable()) {
			b.addAction(Utils.createAction("Refresh", () -> {
				table.refresh();
			}));
		}

		b.addContribution(new Separator());
		// The copy and scroll groups appear for every request, editable or not.
		b.addAction(Utils.createAction("Copy Column Name", () -> {
			table.copyColumnName(mr.getColumn());
		}));
		b.addAction(Utils.createAction("Copy Column Names as Lines", () -> {
			table.copyColumnNamesAsLines();
		}));
		b.addAction(Utils.createAction("Copy Column Names as CSV", () -> {
			table.copyColumnNamesAsCsv();
		}));
		
		b.addContribution(new Separator());
		b.addAction(Utils.createAction("Scroll to Column", () -> {
			table.scrollToColumn();
		}));
		b.addAction(Utils.createAction("Scroll to Row", () -> {
			table.scrollToRow();
		}));

		b.addContribution(new Separator());
		
		// Highlight entries go into a submenu that is added to the builder as one contribution
		// after all its items are in place.
		MenuManager hm = new MenuManager("Highlight");
		hm.add(Utils.createAction("All Matching Cells", () -> {
			table.highlightMatchingCells(mr.getRow(), mr.getColumn());
		}));
		hm.add(Utils.createAction("All Matching Cells in Row", () -> {
			table.highlightMatchingCellsInRow(mr.getRow(), mr.getColumn());
		}));
		hm.add(Utils.createAction("All Matching Cells in Column", () -> {
			table.highlightMatchingCellsInColumn(mr.getRow(), mr.getColumn());
		}));
		hm.add(new Separator());
		hm.add(Utils.createAction("Blank Rows", () -> {
			table.highlightBlankRows();
		}));
		hm.add(Utils.createAction("Duplicate Rows", () -> {
			table.highlightDuplicateRows();
		}));

		// Selected Row is the only highlight entry gated on the row index.
		if (mr.getRow() >= 0) {
			hm.add(Utils.createAction("Selected Row", () -> {
				table.highlightRow(mr.getRow());
			}));
		}
		hm.add(new Separator());
		hm.add(Utils.createAction("Show only Highlighted Rows", () -> {
			table.showOnlyHighlightedRows();
		}));

		hm.add(new Separator());
		hm.add(Utils.createAction("Clear All Highlights", () -> {
			table.clearHighlights();
		}));

		b.addContribution(hm);
	}

}
