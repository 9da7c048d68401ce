/*
 * Picker over a DatatableBuilder's items. A multi-select builder gives a checkbox table and a
 * single-select builder gives a single-selection table, with an optional search box that filters
 * by the text shown in each row. The builder's selected items start checked or selected. OK
 * collects the checked or selected items and refuses an empty result, and a double-click confirms
 * in single-select mode. Several getters return the same result list.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.DatatableBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user pick items of a DatatableBuilder: checkboxes when it is multi select, a single
 * selection otherwise, with a search field when it is searchable.
 */
public class SelectionDialog<T> extends BaseDialog2 {

	private final String title;
	private final String message;
	private final DatatableBuilder<T> builder;
	private TableViewer viewer;
	/**
	 * Case handling is set by the constructor argument; the filter holds the current search text.
	 */
	private final TextFilter filter = new TextFilter(true);
	private List<T> selection = new ArrayList<>();

	public SelectionDialog(Shell shell, String title, String message, DatatableBuilder<T> builder) {
		super(shell, "SelectionDialog", true);
		this.title = title;
		this.message = message;
		this.builder = builder;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(title);
		setMessage(message);
		Composite area = (Composite) super.createDialogArea(parent);
		if (builder.isSearchable()) {
			Text search = new Text(area, SWT.BORDER | SWT.SEARCH);
			search.setMessage(builder.getSearchLabel());
			search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			search.addModifyListener(e -> {
				filter.setText(search.getText());
				// The filter reads its text on each refresh, so refreshing is what applies a new
				// search.
				viewer.refresh();
			});
		}
		int style = SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL;
		// Checkboxes for multi select, and a plain single-selection table otherwise.
		viewer = builder.isMultiSelect() ? CheckboxTableViewer.newCheckList(area, style) : new TableViewer(area, style | SWT.SINGLE);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				// Row text comes from the builder's effective text function.
				return builder.getEffectiveTextFunction().apply((T) element);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Image getImage(Object element) {
				// Rows have no image when the builder gives no image function.
				return builder.getImageFunction() == null ? null : builder.getImageFunction().apply((T) element);
			}
		});
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parentElement, Object element) {
				// Matching uses the same text as the rows show, so search works on what the user
				// sees.
				return filter.matches(viewer.getLabelProvider() instanceof LabelProvider
						? ((LabelProvider) viewer.getLabelProvider()).getText(element) : String.valueOf(element));
			}
		});
		viewer.setInput(builder.getItems());
		// Initial state follows the table type: checks for the checklist, selection for the single
		// table.
		if (viewer instanceof CheckboxTableViewer) {
			((CheckboxTableViewer) viewer).setCheckedElements(builder.getSelectedItems().toArray());
		} else {
			viewer.setSelection(new StructuredSelection(builder.getSelectedItems()));
		}
		viewer.addDoubleClickListener(e -> {
			// Double-clicking confirms only in single-select mode; in the checklist it would
			// bypass the checkboxes.
			if (!builder.isMultiSelect()) {
				okPressed();
			}
		});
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
		List<T> picked = new ArrayList<>();
		// Multi select takes the checked rows, and single select takes the highlighted row.
		if (viewer instanceof CheckboxTableViewer) {
			for (Object o : ((CheckboxTableViewer) viewer).getCheckedElements()) {
				picked.add((T) o);
			}
		} else {
			((IStructuredSelection) viewer.getSelection()).forEach(o -> picked.add((T) o));
		}
		// An empty pick keeps the dialog open with a message worded for the table type.
		if (picked.isEmpty()) {
			setErrorMessage("Please select " + (builder.isMultiSelect() ? "one or more items" : "an item"));
			return;
		}
		// The result is replaced only on a successful OK, so after Cancel it stays an empty list.
		selection = picked;
		super.okPressed();
	}

	public List<T> getSelection() {
		return selection;
	}

	public List<T> getSelectedItems() {
		return selection;
	}

	public List<T> getSelectedObjects() {
		return selection;
	}

	public List<T> getSelectedProfiles() {
		return selection;
	}

	public T getSelectedItem() {
		// Returns the first item, or null when nothing was picked.
		return selection.isEmpty() ? null : selection.get(0);
	}
}
