/*
 * A view part that hosts the internal DML jobs grid and also acts as a saveable part that never
 * reports unsaved changes, so its save methods do nothing. A static counter shared by every
 * instance hands out increasing numeric strings through two identical accessors. Each instance can
 * be tagged with an editor id, which isReusable compares without regard to case.
 */
package com.raldefen.realfire.ui.view.dml;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;

@SuppressWarnings("unused")
public class DmlJobsView extends RfeViewPart implements ISaveablePart2 {
    public static final String ID = "com.raldefen.realfire.ui.view.dml.DmlJobsView";

    /**
     * The AtomicInteger keeps the values unique even under concurrent calls: the first call
     * returns "1", the next "2", and so on.
     */
    private static AtomicInteger secondaryId = new AtomicInteger();

    private String editorId;

    private com.raldefen.realfire.internal.dmljobs.DmlJobsView dmlDatagrid;

    private IToolBarManager toolbarManager;

    /**
     * Create contents of the view part.
     */
    @Override
    public void createPartControl(Composite parent) {
        dmlDatagrid = new com.raldefen.realfire.internal.dmljobs.DmlJobsView(parent);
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
        toolbarManager = getViewSite().getActionBars().getToolBarManager();
    }

    /**
     * Initialize the menu.
     */
    private void initializeMenu() {
    }

    @Override
    public void setFocus() {
        ErrorLogger.INSTANCE.trace(this.getClass());
    }

    /**
     * Each call advances the shared counter. getSecondaryId draws from the same sequence, so a
     * value returned by either accessor is never repeated by the other.
     */
    public static String getNewSecondaryId() {
        return String.valueOf(secondaryId.incrementAndGet());
    }

    @Override
    public void dispose() {
        // The grid is disposed and the reference cleared before the superclass teardown runs.
        dmlDatagrid.dispose();
        dmlDatagrid = null;
        super.dispose();
    }

    public String getEditorId() {
        return editorId;
    }

    /**
     * Returns this so the editor id can be set in a chained call.
     */
    public DmlJobsView setEditorId(String editorId) {
        this.editorId = editorId;
        return this;
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // do nothing
    }

    @Override
    public void doSaveAs() {
        // do nothing
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public boolean isSaveOnCloseNeeded() {
        return false;
    }

    @Override
    public int promptToSaveOnClose() {
        // DEFAULT asks the workbench to apply its standard close handling.
        return ISaveablePart2.DEFAULT;
    }

    public boolean isReusable(String editorId) {
        // editorId must have been set first, because it is dereferenced here; a null argument
        // gives false.
        return this.editorId.equalsIgnoreCase(editorId);
    }

    public static String getSecondaryId() {
        return String.valueOf(secondaryId.incrementAndGet());
    }

    public void execute(SalesforceConnection conn, String query) {
    }
}
