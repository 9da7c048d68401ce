/*
 * Editor panel with a connection picker in its toolbar, followed by one push button per kind of
 * new resource. Each button is labelled "New " plus its text and runs its action with the
 * connection selected at click time. Buttons added without a picker pass null.
 */
package com.raldefen.realfire.internal.newresource;

import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input listing the kinds of resource that can be made new, for the connection picked in
 * its toolbar.
 */
public class NewResourceInput extends WidgetedEditorInput {

	/**
	 * Shared actions singleton behind most of the buttons.
	 */
	private ActionsManager actions = ActionsManager.INSTANCE;

	@Override
	public String getName() {
		return "New Resource";
	}

	@Override
	public Control createWidget(Composite parent) {
		SubscribedPanel panel = new SubscribedPanel(parent);
		Toolbar toolbar = new Toolbar(panel);
		// The placeholder shows until a connection is picked.
		ConnectionComboPicker picker = toolbar.addConnectionPicker(null,
				new ConnectionPickerOptions().setPlaceholderText("Select Connection"));
		toolbar.build();

		add(panel, picker, "Query Editor", actions::newQueryEditor);
		add(panel, picker, "Apex Editor", actions::newApexEditor);
		add(panel, picker, "REST Explorer", actions::newRestExplorer);
		// This action checks for a missing connection and shows an error rather than opening a
		// page.
		add(panel, picker, "Metadata in Setup", c -> {
			if (c == null)
				Utils.showError("No Connection", "Please select a connection and try again.");
			else
				c.openNewMetadataPage();
		});
		// CSV files and package.xml need no connection, so they get no picker and ignore the
		// argument.
		add(panel, null, "CSV File", c -> actions.newCsvFile());
		add(panel, null, "package.xml", c -> actions.openNewPackageXml());
		return panel;
	}

	private void add(Composite panel, ConnectionComboPicker picker, String text, Consumer<SalesforceConnection> action) {
		Button button = new Button(panel, SWT.PUSH);
		button.setText("New " + text);
		// The picker is read on each click, so a connection picked after the panel opens is used.
		button.addListener(SWT.Selection, e -> action.accept(picker == null ? null : picker.getSelectedConnection()));
	}
}
