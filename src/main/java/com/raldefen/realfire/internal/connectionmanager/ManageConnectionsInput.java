/*
 * An editor input titled "Manage Connections" whose widget is a ConnectionsView built in the given
 * host.
 */
package com.raldefen.realfire.internal.connectionmanager;

import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManageConnectionsInput extends WidgetedEditorInput {

    @Override
    public String getName() {
        return "Manage Connections";
    }

    @Override
    public Image getImage() {
        return UIResources.getImage("icons2/manageDataSources.png;icons2/manageDataSources_dark.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite host) {
        // Each call builds a new view, and that view loads its connections in its own constructor.
        return new ConnectionsView(host);
    }

}
