/*
 * A view part that lists past script executions and reopens a chosen entry in a script editor. The
 * history widget calls openHistoryItem with the selected item. openHistoryItem resolves the item's
 * stored connection and passes the connection, script type and text to ExecutionUtils. Other code
 * can change the list filter through the static setExecutionHistoryFilter without holding a
 * reference to the view.
 */
package com.raldefen.realfire.ui.view.executionhistory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.executionhistory.ExecutionHistoryComposite;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("unused")
public class ExecutionHistoryView extends RfeViewPart {
    public static final String ID = "com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView";
    
    /**
     * Holds the most recently constructed view for the static filter setter. It changes when
     * another instance is constructed and is cleared when that view is disposed.
     */
    private static ExecutionHistoryView viewInstance;
    
    /**
     * Create contents of the view part.
     */
    @Override
    public void createPartControl(Composite parent) {
        // The composite hands selected history items back to openHistoryItem.
        historyWidget = new ExecutionHistoryComposite(parent, null, this::openHistoryItem);
        // Laying out the parent right away sizes the new history widget before the view is first
        // shown.
        parent.layout();
        createActions();
        initializeToolBar();
        initializeMenu();
    }
    
    protected void openHistoryItem(ExecutionHistoryItem item) {
        if (item == null) {
            return;
        }
        
        // If tryOf yields an empty result, sfconn stays null and the script is still opened, with
        // a null connection.
        SalesforceConnection sfconn = Dtils.tryOf(() -> ConnectionService.INSTANCE.findConnectionOf(item.getConnection())).orElse(null);
        ExecutionUtils.openScriptInEditor(sfconn, item.getType(), item.getText());
    }
    
    /**
     * historyWidget stays null until createPartControl runs, which is why setFilter checks it.
     */
    private ExecutionHistoryComposite historyWidget;
    
    /**
     * The last view constructed wins: each new instance replaces the static reference.
     */
    public ExecutionHistoryView() {
        viewInstance = this;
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
        Utils.focusControl(this.historyWidget);
        ErrorLogger.INSTANCE.trace(this.getClass());
    }
    
    public void setFilter(String text) {
        // A filter set before the widget exists is dropped rather than kept for later.
        if ( historyWidget != null )
            historyWidget.setFilterText(text);
    }
    
    public static void setExecutionHistoryFilter(String text) {
        // If no undisposed view exists, the call does nothing.
        if ( viewInstance != null ) {
            viewInstance.setFilter(text);
        }
    }

    @Override
    public void dispose() {
        // The identity check keeps a newer view's reference in place. For example, if view A is
        // constructed and then view B, disposing A leaves viewInstance pointing at B.
        if ( viewInstance == this ) {
            viewInstance = null;
        }
        // The history control is disposed before the superclass tears down the part.
        Utils.disposeControl(historyWidget);
        super.dispose();
    }
}
