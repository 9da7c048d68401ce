/*
 * Editor input that keeps an optional object name, shows it in the title, and passes it to
 * ObjectLimitsPage when the widget is built. A null name lists the limits of every object.
 */
package com.raldefen.realfire.internal.reports.objectlimits;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input showing the limits of one object of a connection, or of all its objects.
 */
public class ObjectLimitsWidgetModel extends WidgetedConnectionEditorInput {

	private String sobject;

	public ObjectLimitsWidgetModel(SalesforceConnection conn, String sobject) {
		// Example: "Account" gives the title "Object Limits: Account", while null gives just
		// "Object Limits".
		super(conn, sobject == null ? "Object Limits" : "Object Limits: " + sobject);
		this.sobject = sobject;
	}

	@Override
	public String getImageName() {
		return UIResources.ObjectLimits;
	}

	@Override
	public Control createWidget(Composite parent) {
		return new ObjectLimitsPage(parent, conn, sobject, true);
	}
}
