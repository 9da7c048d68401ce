/*
 * A composite with a two-column editable table and Add and Remove buttons beside it. The table's
 * model is a list of two-element string arrays. The cell editors write straight into those arrays,
 * and setValues and getValues convert between the list and a map. Key proposals combine the
 * caller's suggestions with the text history stored under the table's name. getValues feeds the
 * trimmed keys back into that history, so keys used once are proposed the next time.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.TextHistoryService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Editable table of key and value pairs. Keys entered before under the same name, and the given
 * key and value suggestions, are proposed while typing.
 */
public class KeyValueTable extends Composite {

	/**
	 * The history key under which typed keys are read at construction and stored by getValues.
	 */
	private final String name;
	/**
	 * The viewer's input, where each element is { key, value }. The viewer holds this same list,
	 * so after a change a refresh is enough to show it.
	 */
	private final List<String[]> rows = new ArrayList<>();
	private final TableViewer viewer;

	public KeyValueTable(Composite parent, String name, List<String> keySuggestions, List<String> valueSuggestions) {
		super(parent, SWT.NONE);
		this.name = name;
		setLayout(Utils.createGridLayout(2, 0, 5));

		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// The LinkedHashSet keeps insertion order and drops duplicates, suggestions first and
		// history after. Suggestions [a, b] with history [b, c] give the proposals a, b, c.
		Set<String> keys = new LinkedHashSet<>(Dtils.initList(keySuggestions));
		keys.addAll(TextHistoryService.instance.getHistory(name));
		addColumn("Key", 0, new ArrayList<>(keys));
		addColumn("Value", 1, Dtils.initList(valueSuggestions));
		viewer.setInput(rows);

		Button add = new Button(this, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		add.addSelectionListener(Utils.createSelectionAdapter(e -> {
			// A new row starts with empty strings rather than nulls, so its cells have text to
			// show. Editing then opens on its key cell at once.
			String[] row = { "", "" };
			rows.add(row);
			viewer.refresh();
			viewer.editElement(row, 0);
		}));
		Button remove = new Button(this, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		remove.addSelectionListener(Utils.createSelectionAdapter(e -> {
			// String[] uses identity equality, so only the selected arrays are removed, even when
			// another row holds the same text.
			rows.removeAll(Utils.getSelectedElements(viewer));
			viewer.refresh();
		}));
	}

	/**
	 * Column 0 is 150 pixels wide and any other column is 250. The label provider, the getter and
	 * the setter all read or write the same array slot, so each column is bound to one position of
	 * every row.
	 */
	private void addColumn(String title, int index, List<String> proposals) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(index == 0 ? 150 : 250);
		column.setLabelProvider(ColumnLabelProvider.createTextProvider(o -> ((String[]) o)[index]));

		TextCellEditor editor = new TextCellEditor(viewer.getTable());
		// Field assist is attached only when there are proposals. Filtering narrows them to what
		// has been typed, and PROPOSAL_REPLACE replaces the cell text with the chosen proposal.
		if (!proposals.isEmpty()) {
			SimpleContentProposalProvider provider = new SimpleContentProposalProvider(proposals.toArray(new String[0]));
			provider.setFiltering(true);
			new ContentProposalAdapter(editor.getControl(), new TextContentAdapter(), provider, null, null)
					.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		}
		column.setEditingSupport(editing(editor, o -> ((String[]) o)[index], (o, v) -> ((String[]) o)[index] = v));
	}

	private EditingSupport editing(CellEditor editor, Function<Object, String> getter, BiConsumer<Object, String> setter) {
		return new EditingSupport(viewer) {
			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return getter.apply(element);
			}

			@Override
			protected void setValue(Object element, Object value) {
				// A null value from the editor is stored as an empty string, and update repaints
				// just this row.
				setter.accept(element, Dtils.emptyIfNull((String) value));
				viewer.update(element, null);
			}
		};
	}

	/**
	 * Replaces all rows with the map's entries in its iteration order. Values go through
	 * TypeUtils.toString, and a null result becomes an empty string. A null map leaves the table
	 * empty.
	 */
	public void setValues(Map<String, Object> values) {
		rows.clear();
		if (values != null) {
			values.forEach((k, v) -> rows.add(new String[] { k, Dtils.emptyIfNull(TypeUtils.toString(v)) }));
		}
		viewer.refresh();
	}

	/** The pairs with a key, in table order; the keys are remembered for later proposals. */
	public Map<String, Object> getValues() {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String[] row : rows) {
			// Rows with a blank key are skipped. Keys are trimmed but values are not, so the rows
			// " a " and "a" collapse into one entry, and the later row's value wins.
			if (Dtils.isNotBlank(row[0])) {
				values.put(row[0].trim(), row[1]);
				TextHistoryService.instance.addEntry(name, row[0].trim());
			}
		}
		return values;
	}
}
