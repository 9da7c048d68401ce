package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.deployments.ComponentsPickerMode;
import com.raldefen.realfire.internal.deployments.MetadataComparePanel;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input that compares the metadata components of two connections; either may be null and
 * picked in the panel, which keeps the title up to date.
 */
public class CompareMetadataInput extends WidgetedEditorInput {
	private SalesforceConnection source;
	private SalesforceConnection target;

	public CompareMetadataInput(SalesforceConnection source, SalesforceConnection target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public String getName() {
		return "Compare Metadata";
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite parent) {
		return new MetadataComparePanel(parent, source, target, null, ComponentsPickerMode.compare, getTitleCallback());
	}

}
