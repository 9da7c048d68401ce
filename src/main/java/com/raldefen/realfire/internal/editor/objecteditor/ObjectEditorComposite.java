/*
 * Panel that shows an object's parent fields and child fields one above the other in a resizable
 * vertical split, building both widgets only on the first init call.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ObjectEditorComposite extends SubscribedPanel implements Initializable {

    private ParentFieldsWidget parentFieldsWidget;
    private SalesforceConnection connection;
    private String objectName;
    private ChildFieldsWidget childFieldsWidget;

    public ObjectEditorComposite(Composite parent, SalesforceConnection connection, String objectName) {
        super(parent);
        this.connection = connection;
        this.objectName = objectName;
    }

    @Override
    public void init() {
        // The null check makes init build once; later calls leave the existing widgets in place.
        if (parentFieldsWidget == null) {
            ResizableSplitPane splitComposite = new ResizableSplitPane(this, SWT.VERTICAL);
            parentFieldsWidget = new ParentFieldsWidget(splitComposite, connection, objectName);
            parentFieldsWidget.init();
            childFieldsWidget = new ChildFieldsWidget(splitComposite, connection, objectName);
            childFieldsWidget.init();
            // Equal weights split the space evenly between the two widgets.
            splitComposite.setWeights(1, 1);
            layout();
        }
    }

    /**
     * Only moves focus between the two panes; init must have run first, since both widgets are
     * null until then.
     */
    public void showTab(ObjectEditorTab tab) {
        if (tab == ObjectEditorTab.child_fields) {
            childFieldsWidget.setFocus();
        } else {
            parentFieldsWidget.setFocus();
        }
    }
}
