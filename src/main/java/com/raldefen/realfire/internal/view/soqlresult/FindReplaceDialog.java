/*
 * Collects a search string and its replacement in a two-column form, filling the search box with
 * the text given to the constructor. okPressed copies both boxes into plain strings only when the
 * search box is not empty. The getters, read after the dialog closes, then return what was
 * entered. Before a successful OK they return the constructor's search text and null.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a search string and its replacement. A blank search string keeps the dialog open; the
 * replacement may be empty.
 */
public class FindReplaceDialog extends BaseDialog2 {
	private Text searchInput;
	private Text replaceInput;
	private String searchText;
	private String replaceText;

	public FindReplaceDialog(Shell parentShell, String searchText) {
		super(parentShell, FindReplaceDialog.class.getSimpleName());
		this.searchText = searchText;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Replace String");
		setMessage("Replaces the search string in the selected cells");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(container, SWT.NONE).setText("Search");
		searchInput = new Text(container, SWT.BORDER);
		searchInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchInput.setText(Dtils.firstNotBlank(searchText, ""));

		new Label(container, SWT.NONE).setText("Replace With");
		replaceInput = new Text(container, SWT.BORDER);
		replaceInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		// The check is for an empty string only, so a single space is accepted as a search string.
		if (searchInput.getText().isEmpty()) {
			setErrorMessage("Please enter the search string and try again");
			return;
		}
		// Copied into fields here, while the Text widgets still exist, so the getters work after
		// the dialog closes and its widgets are disposed.
		searchText = searchInput.getText();
		replaceText = replaceInput.getText();
		super.okPressed();
	}

	public String getSearchText() {
		return searchText;
	}

	public String getReplaceText() {
		return replaceText;
	}
}
