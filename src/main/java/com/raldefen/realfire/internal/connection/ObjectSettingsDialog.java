/*
 * Shows four check boxes for kinds of objects to hide and a multi-line text of object names to
 * hide. Both are filled from the given filters, or from a new ExplorerObjectFilters when none is
 * given. okPressed builds a new filters object from the widgets, splits the text into lines and
 * calls cleanup before closing. After Cancel, getSettings returns the object the dialog started
 * with.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjectFilters;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits which objects the explorer lists: kinds of objects to hide and object names to hide, one a
 * line. The settings change only when OK is pressed.
 */
public class ObjectSettingsDialog extends BaseDialog2 {
	private ExplorerObjectFilters settings;
	private Button historyButton;
	private Button sharingButton;
	private Button changeEventsButton;
	private Button tagsButton;
	private Text hiddenText;

	public ObjectSettingsDialog(Shell parent, ExplorerObjectFilters settings) {
		super(parent, "ObjectSettingsDialog", true);
		// Replacing null here lets createDialogArea read the settings without null checks.
		this.settings = settings == null ? new ExplorerObjectFilters() : settings;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Explorer Object Settings");
		setMessage("Choose the objects the explorer hides");

		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		historyButton = createCheck(composite, "Hide History Objects", settings.isHideHistory());
		sharingButton = createCheck(composite, "Hide Sharing Objects", settings.isHideSharing());
		changeEventsButton = createCheck(composite, "Hide Change Event Objects", settings.isHideChangeEvents());
		tagsButton = createCheck(composite, "Hide Tag Objects", settings.isHideTags());

		new Label(composite, SWT.NONE).setText("Hidden Objects (one per line)");
		hiddenText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		hiddenText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// A null hidden list shows as an empty text.
		hiddenText.setText(Dtils.join(settings.getHiddenObjects() == null ? Dtils.listOf() : settings.getHiddenObjects(), "\n"));
		return container;
	}

	private Button createCheck(Composite parent, String text, boolean selected) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(text);
		b.setSelection(selected);
		return b;
	}

	public ExplorerObjectFilters getSettings() {
		return settings;
	}

	@Override
	protected void okPressed() {
		// A new object is built, so the object passed in is not changed by OK.
		settings = new ExplorerObjectFilters();
		settings.setHideHistory(historyButton.getSelection());
		settings.setHideSharing(sharingButton.getSelection());
		settings.setHideChangeEvents(changeEventsButton.getSelection());
		settings.setHideTags(tagsButton.getSelection());
		// \R matches any line break (\n, \r\n or \r), so "A\r\nB" gives ["A", "B"]. split drops
		// trailing empty strings, but an empty text still gives one empty string, and blank lines
		// in the middle stay as empty entries.
		settings.setHiddenObjects(Arrays.asList(hiddenText.getText().split("\\R")));
		// cleanup runs before super.okPressed, so getSettings never returns the filters before
		// cleanup.
		settings.cleanup();
		super.okPressed();
	}
}
