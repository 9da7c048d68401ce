/*
 * Shows a read-only dropdown of Salesforce connections and reports the chosen one to a listener.
 * The item list is rebuilt from ConnectionService on creation and on each connection event, and
 * the selection is restored by id. An optional placeholder entry stands for "nothing selected",
 * and getSelectedConnection reports it as null. Events arrive on other threads, so handlers hop to
 * the UI thread, and subscriptions are dropped when the widget is disposed.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ConnectionComboPicker extends SubscribedPanel {

    private ComboViewer viewer;

    private Consumer<SalesforceConnection> selectionListener;
    private Subscriptions subscriptions = new Subscriptions();
    /**
     * Preferred initial choice; only refreshItems reads it.
     */
    private SalesforceConnection selectedConnection;
    /**
     * Lets callers change the selection in code without the listener firing.
     */
    private boolean notifyOnChange = true;
    private ConnectionPickerOptions options;
    // Anytime once needs to set a placeholder text for "Select a connection" use this connection
    private SalesforceConnection placeholderConnection;

    public ConnectionComboPicker(Composite composite) {
        this(composite, true);
    }

    public ConnectionComboPicker(Composite composite, boolean selectActiveConnection) {
        this(composite, selectActiveConnection ? ConnectionService.INSTANCE.getActiveConnection() : null);
    }

    public ConnectionComboPicker(Composite composite, SalesforceConnection selectedConnection) {
        this(composite, selectedConnection, null);
    }

    public ConnectionComboPicker(Composite composite, SalesforceConnection selectedConnection, ConnectionPickerOptions options) {
        super(composite, SWT.NONE);

        this.selectedConnection = selectedConnection;
        // The field always gets an options object, but the placeholder below is only built when
        // the caller passed options, so the default placeholder text is unused with null options.
        this.options = options == null ? new ConnectionPickerOptions() : options;
        setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        if (options != null && Dtils.isNotBlank(options.placeholderText)) {
            // The placeholder is a synthetic connection whose name is the prompt text, so the
            // label provider shows that text like any other name.
            placeholderConnection = new SalesforceConnection(new ConnectionConfig().setName(options.placeholderText));
        }

        viewer = new ComboViewer(this, SWT.READ_ONLY);
        // Fires for both user and programmatic changes, passing null when the placeholder is
        // chosen.
        viewer.addSelectionChangedListener(x -> {
            if (selectionListener != null && notifyOnChange) {
                selectionListener.accept(getSelectedConnection());
            }
        });
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new ConnectionLabelProvider(this));
        viewer.getCombo().setLayoutData(Utils.fillGridData());

        // Runs before the subscriptions exist, so the first list comes from this call alone.
        refreshItems();

        // Handlers are wrapped in Utils.runInUiThread because they update SWT widgets. A parent's
        // dispose does not call this picker's dispose, so the listener drops the subscriptions.
        addDisposeListener(e -> subscriptions.unsubscribe());
        subscriptions.subscribe(EventType.Connection_Added, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subscriptions.subscribe(EventType.Connections_Updated, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subscriptions.subscribe(EventType.Connection_Removed, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subscriptions.subscribe(EventType.Connection_Connected, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subscriptions.subscribe(EventType.Connection_Disconnected, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
    }

    @Override
    public void dispose() {
        subscriptions.unsubscribe();
        super.dispose();
    }

    /**
     * Does nothing before the Application singleton exists; in that case the combo stays empty
     * until a connection event arrives.
     */
    private void refreshItems() {
        if (Application.getInstance() == null) {
            // Application not started yet
            return;
        }

        List<SalesforceConnection> items = loadItems();
        viewer.setInput(items.toArray());
        if (!items.isEmpty()) {
            // With a single item, that item is selected even if a different connection was
            // requested. When the placeholder is present it is at index 0, so with two or more
            // items and no preferred connection, the placeholder is selected.
            if (items.size() != 1 && selectedConnection != null) {
                setSelectedConnection(Dtils.firstNotNull(selectedConnection,
                        ConnectionService.INSTANCE.getActiveConnection(),
                        items.get(0)));
            } else {
                setSelectedConnection(items.get(0));
            }
        }
    }

    private List<SalesforceConnection> loadItems() {
        List<SalesforceConnection> items;
        // Required pickers list only connected connections; otherwise all known connections are
        // listed.
        if (options.isRequired()) {
            // list of connected ones is required
            items = Dtils.listOf(ConnectionService.INSTANCE.getConnectedConnections());
        } else {
            items = Dtils.listOf(ConnectionService.INSTANCE.getConnections());
        }

        if (placeholderConnection != null) {
            // The placeholder goes at index 0 so it appears first and is the fallback for index-0
            // selection.
            items.add(0, placeholderConnection);
        }

        return items;
    }

    private void onConnectionEvent(Event2 e) {
        if (viewer.getCombo().isDisposed()) {
            // Combo already disposed
            return;
        }

        // The selection is captured before setInput replaces the elements. The reload can produce
        // new connection objects, so matching is done by id, ignoring case.
        SalesforceConnection selected = getSelectedConnection();
        List<SalesforceConnection> items = loadItems();
        viewer.setInput(items.toArray());

        if (selected != null) {
            Optional<SalesforceConnection> item = items.stream()
                    .filter(x -> x.getId().equalsIgnoreCase(selected.getId())).findFirst();
            if (item.isPresent()) {
                setSelectedConnection(item.get());
            } else if (items.size() > 0) {
                // If the selected connection is gone, this falls back to the first item, which is
                // the placeholder when one exists.
                setSelectedConnection(items.get(0));
            }
        } else if (placeholderConnection != null) {
            // With no real selection, the placeholder is shown again rather than leaving the combo
            // blank.
            setSelectedConnection(placeholderConnection);
        }
    }

    public void setSelectedConnection(SalesforceConnection conn) {
        if (conn != null) {
            viewer.setSelection(new StructuredSelection(conn));
        } else {
            viewer.setSelection(new StructuredSelection());
        }
    }

    /**
     * Returns null when the placeholder is chosen. It also returns null for a real connection
     * whose name equals the placeholder text, ignoring case.
     */
    public SalesforceConnection getSelectedConnection() {
        SalesforceConnection selected = (SalesforceConnection) Utils.getSelectedElement(viewer);
        if (placeholderConnection != null
                && (selected == null || selected.getName().equalsIgnoreCase(options.placeholderText))) {
            return null;
        }
        return selected;
    }

    public ConnectionComboPicker setSelectionListener(Consumer<SalesforceConnection> listener) {
        this.selectionListener = listener;
        return this;
    }

    /**
     * Returns whatever connectIfNeeded produces for the selection, or null when nothing is
     * selected.
     */
    public SalesforceConnection getSelectedConnectionCopy() {
        SalesforceConnection sc = getSelectedConnection();
        return sc == null? null : sc.connectIfNeeded();
    }

    /**
     * A blank name leaves the selection unchanged; an unknown name yields null from findByName and
     * clears the selection.
     */
    public void selectConnectionByName(String name) {
        if (Dtils.isBlank(name)) {
            return;
        }
        setSelectedConnection(ConnectionService.INSTANCE.findByName(name));
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

}
