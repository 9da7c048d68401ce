/*
 * Checkbox list over a SelectorBuilder's items, filtered by a search box that matches the label
 * text. Check state lives in checkedItems, which stays correct while the filter hides rows and is
 * written back to the viewer after each refresh. On OK the checked items, in input order, become
 * the result.
 */
package com.raldefen.realfire.internal.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the items of a SelectorBuilder with checkboxes and a search box. The selected and the
 * checked items of the builder start checked; OK answers the checked items.
 */
public class BaseSelectionDialog<T> extends BaseDialog2 {

	private final SelectorBuilder<T> selector;
	private final TextFilter filter = new TextFilter(true);
	private CheckboxTableViewer viewer;
	private List<T> selectedItems = new ArrayList<>();
	/**
	 * Tracks checks independently of the viewer, because items hidden by the filter lose their
	 * check state in the table.
	 */
	private final Set<Object> checkedItems = new HashSet<>();

	public BaseSelectionDialog(Shell shell, SelectorBuilder<T> selector) {
		// All instances share the stored bounds kept under this name.
		super(shell, "BaseSelectionDialog");
		this.selector = selector;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(selector.getTitle());
		Composite area = (Composite) super.createDialogArea(parent);
		Text search = new Text(area, SWT.BORDER | SWT.SEARCH);
		search.setMessage("Search");
		search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		if (selector.getLabelProvider() != null) {
			viewer.setLabelProvider(selector.getLabelProvider());
		}
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				// Without a label provider an item is matched by its String.valueOf text.
				return filter.matches(selector.getLabelProvider() == null ? String.valueOf(element)
						: selector.getLabelProvider().getText(element));
			}
		});
		search.addModifyListener(e -> {
			filter.setText(search.getText());
			// Refreshing drops the check state of hidden rows, so it is reapplied from checkedItems.
			viewer.refresh();
			viewer.setCheckedElements(checkedItems.toArray());
		});
		viewer.setInput(selector.getItems());
		// Items that are checked and items that are selected both start checked; an item in both
		// lists appears twice here, which does no harm to the set.
		List<T> checked = new ArrayList<>(selector.getChecked());
		checked.addAll(selector.getSelected());
		viewer.setCheckedElements(checked.toArray());
		checkedItems.addAll(checked);
		viewer.addCheckStateListener(ev -> {
			if (ev.getChecked()) {
				checkedItems.add(ev.getElement());
			} else {
				checkedItems.remove(ev.getElement());
			}
		});
		// The selected items are also highlighted, apart from being checked.
		viewer.setSelection(new StructuredSelection(selector.getSelected()));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 600);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void okPressed() {
		selectedItems = new ArrayList<>();
		// Walks the whole input rather than the visible rows, so items checked and then hidden by
		// the search are still returned, in input order.
		for (Object o : ArrayContentProvider.getInstance().getElements(viewer.getInput())) {
			if (checkedItems.contains(o)) {
				selectedItems.add((T) o);
			}
		}
		super.okPressed();
	}

	public List<T> getSelectedItems() {
		return selectedItems;
	}
}
