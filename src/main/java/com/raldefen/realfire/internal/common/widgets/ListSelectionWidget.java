/*
 * Shows items in a checkable table with a footer toolbar for search, a Show Selected toggle and
 * bulk select and unselect actions. The widget keeps its own working list, selectedItems, apart
 * from the builder's configured selection, plus a visibleItems list that rebuildTable pushes into
 * the table. A check-state listener adds and removes items as the user checks them, bulk actions
 * edit the list and then re-check the viewer, and each change ends in updateStatus. When the
 * viewer is not a CheckboxTreeViewer, the selection follows the viewer's highlight instead.
 */
package com.raldefen.realfire.internal.common.widgets;

import static com.raldefen.common.core.utils.Dtils.initList;
import static com.raldefen.common.core.utils.Dtils.listOf;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class ListSelectionWidget<T> extends SubscribedComposite {

	private List<T> selectedItems;
	private List<T> visibleItems;
	private TreeViewer viewer;
	private CheckboxTreeViewer checkboxViewer;
	private DatatableBuilder<T> config;
	private DatatableViewer<T> table;
	private Toolbar statusFooter;
	private boolean showSelectedOnly;
	private boolean listenersAdded;

	public ListSelectionWidget(Composite parent, List<T> allItems, List<T> selectedItems) {
		this(parent, allItems, selectedItems, Utils::getUILabel2);
	}

	public ListSelectionWidget(Composite parent, List<T> allItems, List<T> selectedItems, Function<T, String> nameFunction) {
		this(parent, new DatatableBuilder<T>().setItems(allItems).setSelectedItems(selectedItems).setTextFunction(nameFunction));
	}

	/**
	 * The footer is built before the table because applyFilter reads its search text and
	 * updateStatus writes to it.
	 */
	public ListSelectionWidget(Composite parent, DatatableBuilder<T> config) {
		super(parent, SWT.NONE);

		this.config = Dtils.firstNotNull(config, new DatatableBuilder<T>());
		this.selectedItems = new ArrayList<>(initList(this.config.getSelectedItems()));
		this.visibleItems = listOf(this.config.getItems());

		buildToolbar();

		DataTableBuilder<T> tableConfig = this.config.getTableModel();
		tableConfig.setMultiSelect(false);
		tableConfig.setGridFiltersEnabled(false);
		tableConfig.setSearchable(this.config.isSearchable());
		tableConfig.setCheckable(true);
		// The table is a tree only when it is not searchable; it always allows checking but
		// highlights only a single row.
		tableConfig.setTree(!this.config.isSearchable());
		// Without configured columns, a single Name column 800 wide is built from the text and
		// image functions.
		if (tableConfig.getColumns().isEmpty()) {
			tableConfig.addColumn("Name", ColumnType.text, 800, it -> this.config.getTextFunction().apply(it), it -> this.config.getImageFunction().apply(it));
		}

		this.table = new DatatableViewer<>(this, tableConfig);
		this.viewer = table.getViewer3();
		// checkboxViewer stays null for any other viewer type, and most methods below branch on
		// it.
		if (viewer instanceof CheckboxTreeViewer) {
			checkboxViewer = ((CheckboxTreeViewer) table.getViewer3());
		}

		if (tableConfig.getColumns().isEmpty()) {
			viewer.setLabelProvider(Utils.<T>createLabelProvider(it -> this.config.getTextFunction().apply(it), it -> this.config.getImageFunction().apply(it)));
		}

		applyFilter();
		syncSelection();
		if (!this.config.isSearchable() && this.config.getCallback() != null) {
			viewer.getTree().addMouseListener(Utils.createMouseAdapter(it -> this.config.getCallback().run()));
		}

		updateStatus();
	}

	private void buildToolbar() {
		statusFooter = new Toolbar(this);

		// The caller's onSelection hook adds its items to the footer and builds them before the
		// built-in search, toggle and menu are added.
		if (this.config.getOnSelection() != null) {
			this.config.getOnSelection().accept(statusFooter);
			statusFooter.build();
		}

		statusFooter.addSearch(this::filterItems);
		statusFooter.addCheckboxItem(null, "Show Selected", "Show only selected items", showSelectedOnly, null, it -> toggleShowSelected());
		statusFooter.addMenu("Select/Unselect", null, it -> {
			it.addItem("Select All", () -> selectAll());
			it.addItem("Select Highlighted", () -> selectHighlighted());
			it.addSeparator();
			it.addItem("Unselect All", () -> unselectAll());
			it.addItem("Unselect Highlighted", () -> unselectHighlighted());
			it.addSeparator();
			it.addItem("Reset Selection", () -> resetSelection());
		});

		statusFooter.build();
		statusFooter.finish();
	}

	private void resetSelection() {
		selectedItems.clear();
		selectedItems.addAll(this.config.getSelectedItems());
		checkboxViewer.setCheckedElements(initList(selectedItems).toArray());
		updateStatus();
	}

	private void unselectHighlighted() {
		List<?> highlighted = checkboxViewer.getStructuredSelection().toList();
		// Each highlighted row is changed in the working list and in the viewer, and the status is
		// refreshed for each row.
		for (Object item : highlighted) {
			deselect((T) item);
			checkboxViewer.setChecked(item, false);
			updateStatus();
		}
	}

	private void selectHighlighted() {
		List<?> highlighted = checkboxViewer.getStructuredSelection().toList();
		for (Object item : highlighted) {
			select((T) item);
			checkboxViewer.setChecked(item, true);
			updateStatus();
		}
	}

	private void unselectAll() {
		// Only visible items are touched, so with a search showing 3 of 10 items, the other 7 keep
		// their state. While Show Selected is on, visibleItems is the selectedItems list itself.
		for (Object item : listOf(visibleItems)) {
			deselect((T) item);
		}

		checkboxViewer.setCheckedElements(selectedItems.toArray());
		updateStatus();
	}

	private void selectAll() {
		for (Object item : listOf(visibleItems)) {
			select((T) item);
		}

		checkboxViewer.setCheckedElements(selectedItems.toArray());
		updateStatus();
	}

	private void toggleShowSelected() {
		showSelectedOnly = !showSelectedOnly;
		if (showSelectedOnly) {
			// Sharing the list means later checks and unchecks change what the next rebuild shows;
			// no search text is applied while the toggle is on.
			visibleItems = this.selectedItems;
			rebuildTable(null);
		} else {
			// Turning it off shows all configured items again and reapplies the footer's search
			// text.
			visibleItems = listOf(this.config.getItems());
			applyFilter();
		}
	}

	private void syncSelection() {
		if (checkboxViewer != null) {
			checkboxViewer.setCheckedElements(selectedItems.stream().filter(Objects::nonNull).toArray());
			// The flag keeps repeated calls, such as those from setItems, from adding the
			// listeners twice.
			if (!listenersAdded) {
				listenersAdded = true;
				checkboxViewer.addSelectionChangedListener(it -> updateStatus());
				checkboxViewer.addCheckStateListener((CheckStateChangedEvent e) -> {
					if (e.getChecked()) {
						select((T) e.getElement());
					} else {
						deselect((T) e.getElement());
					}
				});
			}
		} else if (viewer != null) {
			viewer.setSelection(new StructuredSelection(selectedItems));
		}
	}

	private void deselect(T e) {
		selectedItems.remove(e);
	}

	private void select(T e) {
		if (!selectedItems.contains(e)) {
			selectedItems.add(e);
		}
	}

	private void selectChecked() {
		if (checkboxViewer == null) {
			return;
		}

		// Merges whatever the viewer shows as checked into the working list before the table is
		// refilled; unchecked items are not removed here.
		for (Object item : checkboxViewer.getCheckedElements()) {
			select((T) item);
			checkboxViewer.setChecked(item, true);
		}

		updateStatus();
	}

	private void updateStatus() {
		String status = "";

		if (checkboxViewer != null) {
			// Counts against all configured items, not just the visible ones: 2 checked of 5 items
			// with 1 visible reads Selected 2 of 5 Items.
			status = new StringBuilder().append("Selected ").append(selectedItems.size()).append(" of ").append(this.config.getItems().size())
					.append(" Items").toString();
		} else {
			status = "Showing " + this.config.getItems().size() + " Items";
		}

		statusFooter.setStatus(status);
	}

	private void applyFilter() {
		this.rebuildTable(statusFooter.getSearchText());
	}

	private void rebuildTable(String filterText) {
		// Merging the current checks first keeps them from being lost when the table's items are
		// replaced, and the checks are applied again after the rebuild.
		selectChecked();

		table.setItems(this.visibleItems.stream().filter(Objects::nonNull).collect(Collectors.toList()));
		table.setPatternFilter(filterText);
		layout(true);

		if (visibleItems.size() == 1 && !this.config.isSearchable()) {
			table.select(visibleItems.get(0));
		}
		if (checkboxViewer != null) {
			checkboxViewer.setCheckedElements(this.selectedItems.toArray());
		}

		updateStatus();
	}

	private void filterItems(String pattern) {
		if (Dtils.isBlank(pattern)) {
			visibleItems = listOf(this.config.getItems());
		} else {
			// Matching is a case-insensitive substring test on the effective text: a pattern ' Acc
			// ' becomes 'acc' and matches Account, while a blank pattern shows every item.
			pattern = pattern.toLowerCase().trim();
			String search = pattern;
			visibleItems = this.config.getItems().stream().filter(it -> this.config.getEffectiveTextFunction().apply(it).toLowerCase().contains(search))
					.collect(Collectors.toList());
		}

		applyFilter();

		if (checkboxViewer != null) {
			checkboxViewer.setCheckedElements(this.selectedItems.stream().filter(Objects::nonNull).toArray());
		}
	}

	public List<T> getSelectedItems() {
		if (checkboxViewer != null) {
			// In checkbox mode the working list itself is returned, so caller edits change the
			// widget's selection.
			return this.selectedItems;
		}

		// without a checkbox viewer the selection is read back from the viewer
		this.selectedItems = currentSelection();

		return this.selectedItems;
	}

	@SuppressWarnings("unchecked")
	private List<T> currentSelection() {
		List<?> selection;

		if (checkboxViewer != null) {
			selection = listOf(checkboxViewer.getCheckedElements());
		} else {
			// Only the first highlighted element is read, matching the table's single-row
			// selection.
			selection = listOf(viewer.getStructuredSelection().getFirstElement());
		}

		return selection.stream().filter(Objects::nonNull).map(it -> (T) it).collect(Collectors.toList());
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public void setItems(List<T> allItems) {
		// The new items are shown through the current search, and checks are applied again from
		// the unchanged working list.
		this.config.setItems(allItems);
		this.visibleItems = listOf(this.config.getItems());
		applyFilter();

		syncSelection();
	}

	/**
	 * The widget keeps the caller's list as the configured selection and works on a copy.
	 */
	public ListSelectionWidget<T> setSelectedItems(List<T> selectedItems) {
		this.config.setSelectedItems(selectedItems);
		this.selectedItems = new ArrayList<>(selectedItems);

		if (checkboxViewer != null) {
			checkboxViewer.setCheckedElements(selectedItems.toArray());
			updateStatus();
		} else {
			table.setSelectedItems(selectedItems);
		}

		return this;
	}

	public void clearSelection() {
		// The configured selection is untouched, so resetSelection can bring it back.
		selectedItems.clear();
		if (checkboxViewer != null) {
			checkboxViewer.setCheckedElements(new Object[0]);
		}
		updateStatus();
	}

	public void resetFilter() {
		// Forcing the flag off and then toggling leaves Show Selected on, so the table shows only
		// the selected items.
		showSelectedOnly = false;
		toggleShowSelected();
	}

}
