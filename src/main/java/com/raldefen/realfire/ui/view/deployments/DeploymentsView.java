/*
 * A deployments view that wraps the internal deployments widget in a SubscribedPanel. It disposes
 * that widget itself, before the standard part disposal. Toolbar and menu setup only look up the
 * managers, and focus requests are ignored.
 */
package com.raldefen.realfire.ui.view.deployments;

import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

@SuppressWarnings("unused")
public class DeploymentsView extends ViewPart {

    public static final String ID = "com.raldefen.realfire.ui.view.deployments.DeploymentsView";

    private com.raldefen.realfire.internal.deployments.DeploymentsView widget;

    @Override
    public void dispose() {
        // widget is assigned in createPartControl, so dispose relies on the part control having
        // been created. The widget is released before the superclass tears down the part.
        widget.dispose();
        super.dispose();
    }

    /**
     * Create contents of the view part.
     */
    @Override
    public void createPartControl(Composite parent) {
        // The SubscribedPanel is not kept; it serves only as the widget's parent.
        SubscribedPanel pnl = new SubscribedPanel(parent, SWT.NULL);
        this.widget = new com.raldefen.realfire.internal.deployments.DeploymentsView(pnl);

        createActions();
        initializeToolBar();
        initializeMenu();
    }

    /**
     * Create the actions.
     */
    private void createActions() {
    }

    /**
     * Initialize the toolbar.
     */
    private void initializeToolBar() {
        IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
    }

    /**
     * Initialize the menu.
     */
    private void initializeMenu() {
        IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
    }

    @Override
    public void setFocus() {
    }
}
