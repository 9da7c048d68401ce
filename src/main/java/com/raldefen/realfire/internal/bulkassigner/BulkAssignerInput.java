/*
 * Editor input titled 'Bulk Assigner' for one Salesforce connection: it supplies the editor icon
 * and no tooltip, and builds a BulkAssignerComposite on that connection when the editor asks for
 * its widget.
 */
package com.raldefen.realfire.internal.bulkassigner;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class BulkAssignerInput extends WidgetedConnectionEditorInput {

	public BulkAssignerInput(SalesforceConnection conn) {
		super(conn, "Bulk Assigner");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("assigner.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Control createWidget(Composite parent) {
		return new BulkAssignerComposite(parent, conn);
	}
}
