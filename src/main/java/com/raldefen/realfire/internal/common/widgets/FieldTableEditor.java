/*
 * Keeps its state in the available field list and a set of checked names; the viewer reads both
 * through the check state provider and the filter, and writes the set back through the check state
 * listener. The image provider, showSelection, sortable and the field list are read when
 * createControl builds the panel, so they must be set before that call. getCheckedFields reads
 * only the list and the set, so it works with or without a built control.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * A table of fields (label, name, type) with a check box each and a search box, built into a parent
 * by createControl. The checked fields, in the order of the available fields, are the result. A
 * sortable table sorts on a click of a column header; with showSelection a switch shows only the
 * checked fields.
 */
public class FieldTableEditor {

	private List<Field> availableFields = new ArrayList<>();
	// names of the checked fields, so fields of another list with the same names count as checked
	private Set<String> checked = new HashSet<>();
	private Function<Field, Image> imageProvider;
	private boolean showSelection = true;
	private boolean sortable;

	private CheckboxTableViewer viewer;
	private TextFilter textFilter = new TextFilter(true);
	private boolean checkedOnly;

	public void setAvailableFields(List<Field> fields) {
		// This reference becomes the viewer input in createControl, so replacing it afterwards
		// leaves the table on the old list while getCheckedFields uses the new one.
		this.availableFields = Utils.nonNullList(fields);
	}

	public void setSelectedFields(List<Field> fields) {
		// Only names are kept, so duplicate names collapse into one entry and check or uncheck
		// together.
		this.checked = Utils.nonNullList(fields).stream().map(Field::getName).collect(Collectors.toSet());
	}

	public void setImageProvider(Function<Field, Image> imageProvider) {
		this.imageProvider = imageProvider;
	}

	public void setShowSelection(boolean showSelection) {
		this.showSelection = showSelection;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public List<Field> getCheckedFields() {
		// Order follows availableFields, not the order of checking; a checked name with no
		// matching available field is dropped.
		return availableFields.stream().filter(f -> checked.contains(f.getName())).collect(Collectors.toList());
	}

	public Control createControl(Composite parent) {
		// Two grid columns put the search box and the switch on one row; the table spans both
		// below.
		SubscribedComposite panel = new SubscribedComposite(parent, SWT.NONE, showSelection ? 2 : 1);

		Text search = new Text(panel, SWT.BORDER | SWT.SEARCH);
		search.setMessage("Search Fields");
		search.setLayoutData(Utils.grabHorizontalGridData());
		// Each edit sets the filter text and refreshes so the filter runs again; viewer is
		// assigned further down, but the listener only fires on user input, after that.
		search.addModifyListener(e -> {
			textFilter.setText(search.getText());
			viewer.refresh();
		});

		if (showSelection) {
			Button onlyChecked = new Button(panel, SWT.CHECK);
			onlyChecked.setText("Selected only");
			onlyChecked.addSelectionListener(Utils.createSelectionAdapter(e -> {
				checkedOnly = onlyChecked.getSelection();
				viewer.refresh();
			}));
		}

		viewer = CheckboxTableViewer.newCheckList(panel, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = Utils.fillGridData();
		tableData.horizontalSpan = showSelection ? 2 : 1;
		table.setLayoutData(tableData);

		// The label falls back to the name when blank, and only this column shows an image.
		addColumn("Label", 220, f -> Dtils.firstNotBlank(f.getLabel(), f.getName()), imageProvider);
		addColumn("Name", 220, Field::getName, null);
		addColumn("Type", 110, f -> f.getType() == null ? "" : f.getType().toString(), null);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Marks are looked up by name on each refresh, so searching, the switch or sorting never
		// lose them.
		viewer.setCheckStateProvider(new ICheckStateProvider() {
			@Override
			public boolean isChecked(Object element) {
				return checked.contains(((Field) element).getName());
			}

			@Override
			public boolean isGrayed(Object element) {
				return false;
			}
		});
		// Keeps the name set in step with clicks, so getCheckedFields reflects them at once.
		viewer.addCheckStateListener(e -> {
			String name = ((Field) e.getElement()).getName();
			if (e.getChecked()) {
				checked.add(name);
			} else {
				checked.remove(name);
			}
		});
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				Field f = (Field) element;
				// The switch is tested first; a field then passes if the search text matches its
				// name or its label.
				if (checkedOnly && !checked.contains(f.getName())) {
					return false;
				}
				return textFilter.matches(f.getName()) || textFilter.matches(f.getLabel());
			}
		});
		viewer.setInput(availableFields);
		return panel;
	}

	/**
	 * The same text function feeds the cell and the sort, so a column sorts on what it shows.
	 */
	private void addColumn(String title, int width, Function<Field, String> text, Function<Field, Image> image) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return Dtils.emptyIfNull(text.apply((Field) element));
			}

			@Override
			public Image getImage(Object element) {
				return image == null ? null : image.apply((Field) element);
			}
		});
		if (sortable) {
			column.getColumn().addSelectionListener(Utils.createSelectionAdapter(e -> sortBy(column.getColumn(), text)));
		}
	}

	// a second click on the same column turns the order round
	private void sortBy(TableColumn column, Function<Field, String> text) {
		Table table = viewer.getTable();
		// First click on Name: the sort column differs, so UP; second click: same column and UP,
		// so DOWN; third: DOWN, so UP again.
		int direction = table.getSortColumn() == column && table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
		table.setSortColumn(column);
		table.setSortDirection(direction);
		viewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer v, Object a, Object b) {
				// Null text compares as empty, so fields with no type come first in an ascending
				// Type sort.
				int c = Dtils.emptyIfNull(text.apply((Field) a)).compareToIgnoreCase(Dtils.emptyIfNull(text.apply((Field) b)));
				return direction == SWT.UP ? c : -c;
			}
		});
	}
}
