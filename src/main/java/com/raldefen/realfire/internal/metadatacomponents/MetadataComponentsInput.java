/*
 * Editor input that opens a MetadataComparePanel in view mode for one connection, with no second
 * connection. Its name and tooltip both carry the connection's name.
 */
package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.ComponentsPickerMode;
import com.raldefen.realfire.internal.deployments.MetadataComparePanel;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input that browses the metadata components of one connection.
 */
public class MetadataComponentsInput extends WidgetedEditorInput {
	private SalesforceConnection connection;

	public MetadataComponentsInput(SalesforceConnection connection) {
		this.connection = connection;
	}

	@Override
	public String getName() {
		// Needs a non-null connection, since its name goes into the title.
		return "Metadata Components - " + connection.getName();
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite parent) {
		// The two null arguments leave the panel without a second connection; the title callback
		// lets the panel update the editor title.
		return new MetadataComparePanel(parent, connection, null, null, ComponentsPickerMode.view, getTitleCallback());
	}

}
