/*
 * Edits a column through a combo box whose item list is rebuilt from the column definition each
 * time a row's value is read. getValue makes a blank entry at index 0, then the items from the
 * column's items provider or its fixed items. If the current value is not in that list, it is
 * inserted at index 1. getValue returns the selected index, and setValue maps the edited index
 * back to a string. The item array that setValue indexes into is always the one the last getValue
 * installed.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;

/*
 * A ComboBox column to edit using ComboBox cell editor
 */
public class ComboCellEditor<T> extends EditingColumn<T> {


	private ComboBoxCellEditor comboEditor;
	private CCombo comboControl;
	private ColumnDefinition<T> columnDef;
	private List<String> currentItems;

	public ComboCellEditor(TreeViewer viewer, ColumnDefinition<T> columnDef) {
		super(viewer, columnDef, createEditor(viewer, columnDef));
		this.columnDef = columnDef;
		this.comboEditor = (ComboBoxCellEditor) cellEditor;
		this.comboControl = (CCombo) comboEditor.getControl();
	}

	@Override
	protected Object getValue(Object row) {
		// With no row, index 0 selects the blank entry.
		if(row == null)
			return 0;
		
		String value = TypeUtils.toString(super.getValue(row));
		List<String> items = getItems(row);
		// A null cell value is looked up as "", so it selects the blank entry at index 0.
		Integer index = items.indexOf(Dtils.emptyIfNull(value));
		
		// Example: items ["", "A", "B"] and value "C" become ["", "C", "A", "B"], and index 1 is
		// returned, so values outside the proposals still show.
		if(index < 0 && value != null) {
			items.add(1, value);
			index = 1;
		}
		
		comboEditor.setItems(Utils.toStringArray(items));
		return index;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<String> getItems(Object row) {
		if(columnDef.getItemsProvider() != null) {
			currentItems = (List<String>) columnDef.getItemsProvider().apply((T) row);
		}else
			currentItems = columnDef.getItems();
			
		// The items are copied into a new list, so the blank entry and any inserted value do not
		// change the column's own list.
		List<String> items = Dtils.listOf(currentItems);
		items.add(0,"");
		return items;
	}

	@Override
	protected void setValue(Object row, Object userInputValue) {
		Integer index = Integer.valueOf(TypeUtils.toString(userInputValue));
		String newValue = null;
		
		if(index < 0) {
			//Special case for user typed text
			newValue = comboControl.getText();
		}else {
			// The blank entry maps back to null rather than "", so clearing the combo clears the
			// value.
			newValue = index == 0 ? null : comboEditor.getItems()[index];
		}
		super.setValue(row, newValue);
	}

	private static CellEditor createEditor(TreeViewer viewer, ColumnDefinition<?> columnDef) {
		// Strict proposals make the combo read-only, so typed text cannot reach setValue. The
		// one-entry array is replaced on the first getValue.
		ComboBoxCellEditor editor = new ComboBoxCellEditor(viewer.getTree(), new String[] { "" },
				columnDef.isStrictProposals() ? SWT.READ_ONLY : SWT.NONE);

		return editor;
	}

}
