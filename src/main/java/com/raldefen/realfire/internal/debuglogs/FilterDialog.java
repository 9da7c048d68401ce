/*
 * Edits a deep copy of the filter made through JsonMapper, so the caller's filter stays unchanged
 * on Cancel. The dialog shows two labelled multi-line boxes in a two-column grid, filled from the
 * copy. OK writes the trimmed box texts back into the copy, and getFilter returns that copy.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a copy of the debug log entries filter; getFilter gives it after OK.
 */
public class FilterDialog extends BaseDialog2 {
	private DebugLogEntriesFilter filter;
	private Text includeText;
	private Text excludeText;

	public FilterDialog(Shell parentShell, DebugLogEntriesFilter filter) {
		super(parentShell, "DebugLogFilterDialog");
		// Deep-cloned here so that edits never reach the caller's object; the caller must take the
		// result from getFilter.
		this.filter = JsonMapper.INSTANCE.deepClone(filter);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Debug Log Filters");
		setInfoMessage("Comma separated parts of event type names, e.g. SOQL,DML");
		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		includeText = addText(composite, "Include Types", filter.getIncludeTypes());
		excludeText = addText(composite, "Exclude Types", filter.getExcludeTypes());
		return container;
	}

	private Text addText(Composite parent, String label, String value) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A null value shows as an empty box.
		text.setText(value == null ? "" : value);
		return text;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 320);
	}

	@Override
	protected void okPressed() {
		// Trimmed but never nulled, so a cleared box stores "" rather than null.
		filter.setIncludeTypes(includeText.getText().trim());
		filter.setExcludeTypes(excludeText.getText().trim());
		super.okPressed();
	}

	/**
	 * After Cancel this is still the unedited copy, equal to the filter given.
	 */
	public DebugLogEntriesFilter getFilter() {
		return filter;
	}
}
