/*
 * Shows the names of the chosen objects in a read-only field beside a "Select..." button. The
 * button opens an ObjectPickerDialog in multi-select mode, seeded with the current choice and
 * limited by the optional ObjectPickerFilter. An OK result replaces both the choice and the names
 * shown. setConnection swaps the connection and empties both the choice and the field.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A field listing the names of the picked objects and a button that opens the object picker
 * dialog over the objects of the connection that the filter shows.
 */
public class ObjectPicker extends Composite {

	private final ObjectPickerFilter filter;
	private final Text namesText;
	private SalesforceConnection connection;
	/**
	 * Never null; it is replaced, not changed, after each dialog result or connection change.
	 */
	private List<SobjectSummary> selected = new ArrayList<>();

	public ObjectPicker(Composite parent, SalesforceConnection connection, ObjectPickerFilter filter) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.filter = filter;
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		namesText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		namesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button button = new Button(this, SWT.PUSH);
		button.setText("Select...");
		button.addListener(SWT.Selection, e -> pick());
	}

	private void pick() {
		// With no connection the button does nothing.
		if (connection == null) {
			return;
		}
		// The dialog gets a copy of the selection, so nothing here changes unless OK is pressed; a
		// null filter shows every object.
		ObjectPickerOptions options = new ObjectPickerOptions().setMultiSelect(true)
				.setTitle("Select Objects").setSelectedObjects(new ArrayList<>(selected))
				.setFilter(o -> filter == null || filter.isShown(connection, o));
		ObjectPickerDialog dialog = new ObjectPickerDialog(getShell(), connection, options);
		if (dialog.open() == Window.OK) {
			selected = new ArrayList<>(dialog.getSelectedObjects());
			// Names are joined by ", ", e.g. Account and Contact show as "Account, Contact".
			namesText.setText(String.join(", ", getSelectedObjects()));
		}
	}

	/**
	 * A new connection clears the selection.
	 */
	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
		selected = new ArrayList<>();
		namesText.setText("");
	}

	public List<String> getSelectedObjects() {
		return selected.stream().map(SobjectSummary::getName).collect(Collectors.toList());
	}
}
