/*
 * Editor input titled "Fields List" whose widget is a FieldListWidget for the given connection and
 * object name, with the connection header shown. A blank object name gives that widget's
 * multi-object mode with an object picker. It shows the report.png image and gives no tooltip
 * text.
 */
package com.raldefen.realfire.internal.reports.fields;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FieldListEditorInput extends WidgetedConnectionEditorInput {
    private String sobjectName;
    
    public FieldListEditorInput(SalesforceConnection c, String sobjectName) {
        super(c, "Fields List");
        this.sobjectName = sobjectName;
    }
    
    @Override
    public Image getImage() {
        return UIResources.getImage("report.png");
    }
    
    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        return new FieldListWidget(comp, conn, sobjectName, true);
    }
    
}
