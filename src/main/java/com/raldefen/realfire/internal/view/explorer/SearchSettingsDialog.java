/*
 * Shows three check boxes, for fields, relationships and metadata, set from the given settings,
 * with OK and Cancel. On OK a new settings object is built from the boxes and replaces the field,
 * so the caller's object is not changed. After Cancel, getSettings returns the object passed in,
 * or a default one when null was given.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Edits what the explorer's filter box searches. The settings are written only when OK is
 * pressed.
 */
public class SearchSettingsDialog extends BaseDialog2 {

	private ExplorerSearchSettings settings;
	private Button fieldsButton;
	private Button relsButton;
	private Button metadataButton;

	public SearchSettingsDialog(Shell parent, ExplorerSearchSettings settings) {
		super(parent, "SearchSettingsDialog", true);
		// A null argument gets default settings, so the check boxes have values to show.
		this.settings = settings == null ? new ExplorerSearchSettings() : settings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Explorer Search Settings");

		// The check boxes go into an extra composite with a one-column grid, which stacks them
		// inside the base dialog area.
		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fieldsButton = createCheck(composite, "Search Fields", settings.isSearchFields());
		relsButton = createCheck(composite, "Search Parent and Child Relationships", settings.isSearchRels());
		metadataButton = createCheck(composite, "Search Metadata", settings.isSearchMetadata());
		return container;
	}

	private Button createCheck(Composite parent, String text, boolean selected) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(text);
		b.setSelection(selected);
		return b;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// OK is the default button, so Enter applies the settings.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	public ExplorerSearchSettings getSettings() {
		return settings;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the buttons.
		settings = new ExplorerSearchSettings()
			.setSearchFields(fieldsButton.getSelection())
			.setSearchRels(relsButton.getSelection())
			.setSearchMetadata(metadataButton.getSelection());
		super.okPressed();
	}
}
