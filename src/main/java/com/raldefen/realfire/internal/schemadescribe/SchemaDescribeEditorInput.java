/*
 * Opens a Schema Describe editor for one Salesforce connection. The base class is given the
 * connection and the title, and createWidget builds a SchemaDescribePanel for the inherited
 * connection, which forms the editor's content.
 */
package com.raldefen.realfire.internal.schemadescribe;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SchemaDescribeEditorInput extends WidgetedConnectionEditorInput {

    public SchemaDescribeEditorInput(SalesforceConnection conn) {
        super(conn, "Schema Describe");
    }

    @Override
    public Image getImage() {
        // Both icon paths are passed to UIResources.getImage in one string, separated by a
        // semicolon.
        return UIResources.getImage("icons2/chartPie.png;icons2/chartPie_dark.png");
    }

    @Override
    public String getToolTipText() {
        // Returns no tooltip text for this input.
        return null;
    }

    @Override
    public Control createWidget(Composite parent) {
        // Each call builds a new panel bound to the connection held by the base class.
        SchemaDescribePanel widget = new SchemaDescribePanel(parent, conn);
        return widget;
    }
}
