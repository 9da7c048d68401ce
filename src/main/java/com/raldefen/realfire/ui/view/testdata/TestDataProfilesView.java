package com.raldefen.realfire.ui.view.testdata;

import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.testdatagenerator.FakersWidget;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Workbench view that hosts the test data fakers widget.
 */

public class TestDataProfilesView extends RfeViewPart {

    /**
     * The view id, equal to this class's fully qualified name.
     */
    public static final String ID = "com.raldefen.realfire.ui.view.testdata.TestDataProfilesView";

    private FakersWidget fakersWidget;

    @Override
    public void createPartControl(Composite parent) {

        fakersWidget = new FakersWidget(parent);
        createActions();
        initializeToolBar();
        initializeMenu();
    }

    @Override
    public void dispose() {
        // Disposes the widget before the part itself. fakersWidget is set only in
        // createPartControl, so this relies on that method having run first.
        fakersWidget.dispose();
        super.dispose();
    }

    /**
     * Create the view's actions; this view contributes none.
     */
    private void createActions() {
    }

    /**
     * Initialize the toolBar.
     */
    private void initializeToolBar() {
        getViewSite().getActionBars()
                .getToolBarManager();
    }

    /**
     * Initialize the menu.
     */
    private void initializeMenu() {
        getViewSite().getActionBars()
                .getMenuManager();
    }

    /**
     * Passing the focus request to the widget's control and recording the view activation.
     */
    public void setFocus() {
        // The widget is passed to UiHelper as an SWT Control.
        UiHelper.focusControl(fakersWidget);

        // Records this view class after the focus request.
        ErrorLogger.INSTANCE.trace(getClass());
    }

}
