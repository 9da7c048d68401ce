/*
 * Read-only dropdown that lists Salesforce connections followed by the other SfdcConn sources from
 * ConnectionService, and reports the chosen one to a listener. The list is rebuilt on add, update
 * and remove events, which are moved onto the UI thread. The previously selected Salesforce
 * connection is then reselected by id. The inherited subs collection holds these subscriptions and
 * is cleared on dispose.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class SfdcConnectionCombo extends SubscribedPanel {

    private ComboViewer viewer;

    /**
     * Stays null until loadItems runs after the application has started; selectConnectionByName
     * checks for that.
     */
    private List<SfdcConn> connections;

    private Consumer<SfdcConn> selectionListener;
    private SfdcConn selectedConnection;
    private boolean notifyOnChange = true;

    public SfdcConnectionCombo(Composite composite) {
        this(composite, true);
    }

    public SfdcConnectionCombo(Composite composite, boolean selectActiveConnection) {
        this(composite, selectActiveConnection ? ConnectionService.INSTANCE.getActiveConnection() : null);
    }

    public SfdcConnectionCombo(Composite composite, SfdcConn selectedConnection) {
        super(composite, SWT.NONE);

        this.selectedConnection = selectedConnection;
        setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        viewer = new ComboViewer(this, SWT.READ_ONLY);
        viewer.addSelectionChangedListener(x -> {
            if (selectionListener != null && notifyOnChange) {
                selectionListener.accept(getSelectedConnection());
            }
        });
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new SfdcConnectionLabelProvider(this));
        viewer.getCombo().setLayoutData(Utils.fillGridData());

        loadItems();

        subs.subscribe(EventType.Connection_Added, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subs.subscribe(EventType.Connections_Updated, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subs.subscribe(EventType.Connection_Removed, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
    }

    @Override
    public void dispose() {
        subs.unsubscribe();
        super.dispose();
    }

    /**
     * A single entry is always selected. Otherwise the requested connection, else the active one,
     * is selected, and null from both clears the selection.
     */
    private void loadItems() {
        if (Application.getInstance() == null) {
            // Application not started yet
            return;
        }

        setItems();
        if (connections.size() == 1) {
            setSelectedConnection(connections.get(0));
        } else {
            setSelectedConnection(Dtils.firstNotNull(selectedConnection, ConnectionService.INSTANCE.getActiveConnection()));
        }
    }

    /**
     * Builds a new list on each call, with Salesforce connections first and then the other
     * sources.
     */
    private void setItems() {
        connections = new ArrayList<>();
        connections.addAll(ConnectionService.INSTANCE.getConnections());
        connections.addAll(ConnectionService.INSTANCE.getSfdcConnections());
        viewer.setInput(connections.toArray());
    }

    private void onConnectionEvent(Event2 e) {
        if (viewer.getCombo().isDisposed()) {
            // Combo already disposed
            return;
        }

        SfdcConn selected = getSelectedConnection();
        setItems();
        if (selected != null) {
            // Only Salesforce connections are looked up again, matched by id ignoring case. A
            // selected connection of another kind, or one no longer present, is not reselected
            // here.
            Optional<SalesforceConnection> item = ConnectionService.INSTANCE.getConnections().stream()
                    .filter(x -> x.getId().equalsIgnoreCase(selected.getId())).findFirst();
            if (item.isPresent()) {
                setSelectedConnection(item.get());
            }
        }
    }

    public void setSelectedConnection(SfdcConn conn) {
        if (conn != null) {
            viewer.setSelection(new StructuredSelection(conn));
        } else {
            viewer.setSelection(new StructuredSelection());
        }
    }

    public SfdcConn getSelectedConnection() {
        return (SfdcConn) Utils.getSelectedElement(viewer);
    }

    public SfdcConnectionCombo setSelectionListener(Consumer<SfdcConn> listener) {
        this.selectionListener = listener;
        return this;
    }

    /**
     * Only SalesforceConnection goes through connectIfNeeded; other sources are returned
     * unchanged.
     */
    public SfdcConn getSelectedConnectionCopy() {
        SfdcConn sc = getSelectedConnection();
        return sc == null? null : sc instanceof SalesforceConnection?
                ((SalesforceConnection) sc).connectIfNeeded() : sc;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public void selectConnectionByName(String name) {
        if (connections == null) {
            // No items loaded yet
            return;
        }
        // The name must match exactly, including case. The first match is chosen, and no match
        // clears the selection.
        setSelectedConnection(Dtils.firstOrNull(
                connections.stream().filter(x -> x.getName().equals(name)).collect(Collectors.toList())));
    }

    /**
     * The URL form depends on the connection kind: Salesforce connections use Url.getSfdcUrl and
     * all others use Url.getFileDsUrl, both built from the name.
     */
    public String getSelectedConnectionUrl() {
        SfdcConn conn = getSelectedConnection();
        if (conn == null) {
            return null;
        }
        if (conn instanceof SalesforceConnection) {
            return Url.getSfdcUrl(conn.getName());
        } else {
            return Url.getFileDsUrl(conn.getName());
        }
    }
}
