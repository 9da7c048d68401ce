/*
 * Editor input for a code coverage summary tied to one Salesforce connection. It titles the editor
 * from that connection and builds a CoverageSummaryView as its widget, handing the view the same
 * connection and the inherited title callback.
 */
package com.raldefen.realfire.internal.coverage;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CoverageEditorInput extends WidgetedEditorInput{

	private SalesforceConnection connection;

	public CoverageEditorInput(SalesforceConnection c) {
		this.connection = c;
	}
	
	@Override
	public String getName() {
		// A null connection gives just "Code Coverage Summary "; a connection named Dev gives
		// "Code Coverage Summary  - Dev".
		return "Code Coverage Summary " + (connection == null ? "" : (" - "+connection.getName()));
	}

	@Override
	public String getToolTipText() {
		return getName();
	}
	
	@Override
	public Control createWidget(Composite parent) {
		
		return new CoverageSummaryView(parent, connection, getTitleCallback());
		
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("script_scheduled.png");
	}

	
}
