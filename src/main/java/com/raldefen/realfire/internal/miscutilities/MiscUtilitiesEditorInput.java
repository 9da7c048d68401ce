/*
 * Editor input that opens the Misc Utilities panel for a connection and passes along initial text
 * for its value-processing tab. It also supplies the editor's icon, no tooltip and a time-based
 * unique id.
 */
package com.raldefen.realfire.internal.miscutilities;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import java.time.ZonedDateTime;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MiscUtilitiesEditorInput extends WidgetedConnectionEditorInput {
    private String initialValues;

    public MiscUtilitiesEditorInput(SalesforceConnection conn, String initialValues) {
        super(conn, "Misc Utilities");
        this.initialValues = initialValues;
    }

    @Override
    protected String getUniqueId() {
        // The current time as text, so inputs created at different instants get different ids.
        return ZonedDateTime.now().toString();
    }

    @Override
    public Image getImage() {
        return UIResources.getImage("icons2/externalTools.png;icons2/externalTools_dark.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite parent) {
        // initialValues is handed to the panel, which forwards it to the Process Values tab.
        return new MiscUtilitiesPanel(parent, conn, initialValues);
    }

}
