/*
 * Editor input for the Apex Looper that holds a connection and a script, and builds an
 * ApexLooperWidget from them when the editor asks for its control. Name, tooltip and image are
 * fixed, so every instance looks the same.
 */
package com.raldefen.realfire.internal.apexlooper;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ApexLooperEditorInput extends WidgetedEditorInput {

	private SalesforceConnection connection;
	private String script;

	public ApexLooperEditorInput(SalesforceConnection connection, String script) {
		this.connection = connection;
		this.script = script;		
	}
	
	@Override
	public String getName() {
		return "Apex Looper";
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public Control createWidget(Composite parent) {
		// Each call builds a new widget from the same stored connection and script.
		return new ApexLooperWidget(parent, connection, script, this.getTitleCallback());
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("script_scheduled.png");
	}

}
