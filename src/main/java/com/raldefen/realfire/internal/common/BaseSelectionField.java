/*
 * Compact picker made of a read-only text showing a summary and a "..." button. The button hands
 * the current choice to the SelectorBuilder, opens a BaseSelectionDialog on it, and on OK stores
 * the dialog's result and refreshes the summary.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A read-only text summing up the chosen items and a button that opens a BaseSelectionDialog over
 * the selector's items to change them.
 */
public class BaseSelectionField<T> extends SubscribedComposite {

	private final Function<List<T>, String> summary;
	private final SelectorBuilder<T> selector;
	private final Text text;
	private List<T> selectedItems;

	public BaseSelectionField(Composite parent, Function<List<T>, String> summary, SelectorBuilder<T> selector) {
		super(parent, SWT.NONE, 2);
		this.summary = summary;
		this.selector = selector;
		setLayout(Utils.createGridLayout(2, 0, 0));
		text = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(Utils.grabHorizontalGridData());
		Button button = new Button(this, SWT.PUSH);
		button.setText("...");
		button.addListener(SWT.Selection, e -> openSelector());
		// Starts from a copy of the selector's selected items, so the summary is filled before the
		// first opening.
		setSelectedItems(new ArrayList<>(selector.getSelected()));
	}

	private void openSelector() {
		// Passes the current choice to the selector so that the dialog opens with it checked.
		selector.selected(selectedItems);
		BaseSelectionDialog<T> dialog = new BaseSelectionDialog<>(getShell(), selector);
		// Cancel leaves the choice and the summary unchanged.
		if (dialog.open() == Window.OK) {
			setSelectedItems(dialog.getSelectedItems());
		}
	}

	public void setItems(List<T> items) {
		selector.items(items);
	}

	public void setSelectedItems(List<T> items) {
		selectedItems = items;
		// The summary function is run again on every change and gets the list as given.
		text.setText(summary.apply(items));
	}

	public List<T> getSelectedItems() {
		return selectedItems;
	}
}
