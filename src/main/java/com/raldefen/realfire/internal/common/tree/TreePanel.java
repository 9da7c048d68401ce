/*
 * Wraps a JFace tree viewer in a panel configured from TreeOptions. The constructor builds a
 * plain, checkbox or factory-made viewer and creates its columns. It then installs content and
 * label providers, a context menu, and mouse, selection and key listeners. Callbacks from the
 * options receive the current selection, which for checkable trees means the checked elements. The
 * remaining public methods feed input to the viewer and expand, collapse, check or uncheck its
 * elements.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.exception.ValEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TreeViewerFactory;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

@SuppressWarnings("unchecked")
public class TreePanel<T> extends SubscribedPanel {

	TreeOptions<T> options;
	private TreeViewer viewer;
	private Tree tree;
	private CheckboxTreeViewer checkboxViewer;

	public TreePanel(Composite parent, TreeOptions<T> options) {
		super(parent);
		this.options = options;
		// The panel itself is the viewer's parent, and createViewer must run before configure,
		// which relies on viewer and tree being set.
		initialize(this);
	}

	private void initialize(final Composite parent) {
		createViewer(parent);
		configure();
	}

	private void createViewer(final Composite parent) {
		int style = SWT.FULL_SELECTION | SWT.BORDER;

		// Single-select leaves out SWT.MULTI, and the resulting style is shared by whichever
		// viewer kind is built below.
		if (!options.isSingleSelect()) {
			style = style | SWT.MULTI;
		}
		if (options.isVirtual()) {
			style = style | SWT.VIRTUAL;
		}

		TreeColumnizer<T> columnizer = createColumnizer();

		// Checkable is tested first, so a checkable tree with customViewer also set still gets a
		// CheckboxTreeViewer.
		if (options.isCheckable()) {
			viewer = checkboxViewer = new CheckboxTreeViewer(parent, style);
			checkboxViewer.addCheckStateListener(event -> onCheckStateChanged(event));
		} else if (options.isCustomViewer()) {
			viewer = new TreeViewerFactory<>(parent, options, style, columnizer, true).getViewer();
		} else {
			viewer = new TreeViewer(parent, style);
		}

		ColumnViewerToolTipSupport.enableFor(viewer);

		tree = viewer.getTree();

		// Columns are added only after tree has been taken from the finished viewer.
		columnizer.createColumns(tree);

		tree.setLayoutData(Utils.fillGridData());
	}

	private void onCheckStateChanged(CheckStateChangedEvent event) {
		if (options.getSelectionAction() != null) {
			options.getSelectionAction().accept(getSelectedItems());
		}
	}

	private TreeColumnizer<T> createColumnizer() {
		return new TreeColumnizer<>(options);
	}

	private void configure() {

		viewer.setUseHashlookup(true);

		tree.setLinesVisible(true);
		tree.setHeaderVisible(options.isHeaderVisible());
		tree.setFont(Utils.getGridFont());

		// A virtual tree fails here, after the viewer has already been created with SWT.VIRTUAL.
		if (options.isVirtual()) {
			throw new UnsupportedOperationException("Virtual tree not supported");
		} else if (options.getContentProvider() != null) {
			viewer.setContentProvider(options.getContentProvider());
		} else {
			viewer.setContentProvider(new TreeContentProvider(this));
		}

		if (options.getLabelProvider() != null) {
			viewer.setLabelProvider(options.getLabelProvider());
		} else {
			viewer.setLabelProvider(new TreeLabelProvider(this));
		}

		attachContextMenu(manager -> {
			if (options.getMenuAction() != null) {
				options.getMenuAction().accept(new MenuBuilder(manager));
			}
		});

		// Activation fires only when something is selected, and getSelectedItems is called again
		// to build the list that is passed on.
		tree.addMouseListener(Utils.createMouseAdapter(e -> {
			if (options.getActivateAction() != null && !getSelectedItems().isEmpty()) {
				options.getActivateAction().accept(getSelectedItems());
			}
		}));

		// checkable trees report selection changes through the check state listener
		if (!options.isCheckable()) {
			tree.addSelectionListener(new SelectionHandler(this));
		}

		tree.addKeyListener(new TreeKeyListener(this));
	}

	/**
	 * Checkable trees return the checked elements cast to T, whatever rows are highlighted, while
	 * other trees return the viewer's selection.
	 */
	public List<T> getSelectedItems() {
		if (options.isCheckable()) {
			return Arrays//
			        .asList(checkboxViewer.getCheckedElements())//
			        .stream()//
			        .map(item -> (T) item)//
			        .collect(Collectors.toList());
		} else {
			return Utils.getSelectedElements(viewer);
		}
	}

	/**
	 * Always returns the highlighted rows, even in a checkable tree.
	 */
	public List<T> getTreeSelection() {
		return Utils.getSelectedElements(viewer);
	}

	public T getFirstSelected() {
		return Dtils.firstOrNull(getSelectedItems());
	}

	private void attachContextMenu(IMenuListener action) {

		// One Point object is shared with the TreeMenuListener registered below and passed to each
		// showContextMenu call.
		Point point = new Point(0, 0);

		viewer.getControl().addMouseListener(new TreeMenuListener(this, point));

		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, so its entries are rebuilt from the current
		// selection every time.
		menuManager.setRemoveAllWhenShown(true);

		menuManager.addMenuListener(m -> showContextMenu(action, point, m));

		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
	}

	/**
	 * Runs the caller's menu action first, then lets ExplorerContextMenus add entries for the
	 * first selected item and the whole selection. Any exception is reported through Utils with
	 * the table name instead of propagating.
	 */
	private void showContextMenu(IMenuListener action, Point point, IMenuManager m) {
		try {
			if (action != null)
				action.menuAboutToShow(m);

			MenuBuilder menuBuilder = new MenuBuilder(m);

			List<Object> selectedDatas = new ArrayList<>(getSelectedItems());
			ExplorerContextMenus.addTreeMenu(null, menuBuilder, Dtils.firstOrNull(selectedDatas), selectedDatas);
		} catch (Exception e) {
			Utils.handleErrorWithContext(
			        "Exception while showing menu for table " + options.getTableName() + ". Error: " + e.toString(), e);
		}
	}

	/**
	 * Sets the input data of the viewer. The viewer's
	 * {@link org.eclipse.jface.viewers.ITreeContentProvider} parses the input data.
	 * 
	 * @param input the viewer input
	 */
	public void setInput(final Object input) {
		viewer.setInput(input);
	}

	public void refreshItem(final T element) {
		// Passing true also updates the labels of the element and its descendants, not just their
		// structure.
		viewer.refresh(element, true);
	}

	public void expandLevels(final int levelCount) {
		viewer.expandToLevel(levelCount);
	}

	/**
	 * Returns viewer
	 * 
	 * @return TreeViewer
	 */
	public TreeViewer getViewer2() {
		return viewer;
	}

	/**
	 * Looks at the highlighted rows rather than the checked elements, so in a checkable tree it
	 * can disagree with getSelectedItems.
	 */
	public boolean hasSelection() {
		return !Utils.getSelectedElements(viewer).isEmpty();
	}

	public void setItems(final List<T> elements) {
		viewer.setInput(elements);
	}

	public void clearItems() {
		viewer.setInput(Collections.emptyList());
	}

	public void expandItem(T element) {
		viewer.expandToLevel(element, TreeViewer.ALL_LEVELS);
	}

	public void collapseItem(T element) {
		viewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
	}

	/**
	 * Collapses the element and all its descendants if it is expanded, and otherwise expands it
	 * fully.
	 */
	public void toggleItem(T element) {
		if (viewer.getExpandedState(element)) {
			collapseItem(element);
		} else {
			expandItem(element);
		}
	}

	/**
	 * Rewrites the checked set without any element equal to one in elements, and throws ValEx for
	 * trees that are not checkable.
	 */
	public void uncheckItems(List<T> elements) {
		if (options.isCheckable()) {

			checkboxViewer.setCheckedElements(Arrays//
			        .asList(checkboxViewer.getCheckedElements())//
			        .stream()//
			        .filter(item -> !elements.contains(item))//
			        .toArray());

		} else {
			throw new ValEx("Not implemented");
		}

	}

	public void checkItems(List<T> elements) {

		if (options.isCheckable()) {

			// Elements already checked stay checked, so with [a] checked and elements [a, b], the
			// array passed on is [a, a, b].
			List<T> checkedItems = Arrays//
			        .asList(checkboxViewer.getCheckedElements())//
			        .stream()//
			        .map(item -> (T) item)//
			        .collect(Collectors.toList());

			checkedItems.addAll(elements);

			checkboxViewer.setCheckedElements(checkedItems.toArray());

		} else {
			throw new ValEx("Not implemented");
		}
	}

	public Tree getTree() {
		return tree;
	}
}
