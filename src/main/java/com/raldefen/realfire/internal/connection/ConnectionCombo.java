/*
 * Provides a read-only dropdown of connections that keeps itself in step with connection events.
 * The constructors chain to the four-argument one, which builds the viewer, loads the entries and
 * subscribes to five connection event types. Each event reloads the list on the UI thread and
 * tries to keep the previous choice. An optional placeholder entry, built from
 * options.placeholderText, sits first in the list and is reported as null by
 * getSelectedConnection.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class ConnectionCombo extends SubscribedPanel {

	private ComboViewer viewer;
	private Consumer<SalesforceConnection> selectionListener;
	private Subscriptions events = new Subscriptions();
	private SalesforceConnection initial;
	private boolean enabled = true;
	private ConnectionPickerOptions options;
	private SalesforceConnection placeholder;

	public ConnectionCombo(Composite parent) {
		this(parent, true);
	}

	public ConnectionCombo(Composite parent, boolean selectDefault) {
		// When selectDefault is true, the combo starts from the service's active connection; when
		// false, initial is null, so loadConnections picks the first entry.
		this(parent, selectDefault ? ConnectionService.INSTANCE.getActiveConnection() : null);
	}

	public ConnectionCombo(Composite parent, SalesforceConnection initial) {
		this(parent, initial, null);
	}

	public ConnectionCombo(Composite parent, SalesforceConnection initial, ConnectionPickerOptions options) {
		super(parent, SWT.NONE);

		this.initial = initial;
		// After this line options is never null, so getConnections and getSelectedConnection read
		// it without checks.
		this.options = options == null ? new ConnectionPickerOptions() : options;

		setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// This tests the options argument rather than this.options, so default options never
		// create a placeholder.
		if (options != null && Dtils.isNotBlank(options.placeholderText)) {
			placeholder = new SalesforceConnection(new ConnectionConfig().setName(options.placeholderText));
		}

		viewer = new ComboViewer(this, SWT.READ_ONLY);
		// The listener is added before loadConnections, so the first select fires
		// connectionChanged, but no callback happens because selectionListener is still null then.
		viewer.addSelectionChangedListener(this::connectionChanged);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ConnectionLabelProvider(this));
		viewer.getCombo().setLayoutData(UiUtils.comboLayoutData());
		loadConnections();

		// Each handler passes through UiUtils.runInUi before it touches the viewer. A parent's
		// dispose does not call this combo's dispose, so the listener drops the subscriptions.
		addDisposeListener(e -> events.unsubscribe());
		events.subscribe(EventType.Connection_Added, e -> {
			UiUtils.runInUi(()-> onConnectionEvent(e));
		});
		events.subscribe(EventType.Connections_Updated, e -> {
			UiUtils.runInUi(()-> onConnectionEvent(e));
		});
		events.subscribe(EventType.Connection_Removed, e -> {
			UiUtils.runInUi(()-> onConnectionEvent(e));
		});
		events.subscribe(EventType.Connection_Connected, e -> {
			UiUtils.runInUi(()-> onConnectionEvent(e));
		});
		events.subscribe(EventType.Connection_Disconnected, e -> {
			UiUtils.runInUi(()-> onConnectionEvent(e));
		});
	}

	@Override
	public void dispose() {
		events.unsubscribe();
		super.dispose();
	}

	private void loadConnections() {
		// With no application instance the viewer gets no input and the combo stays empty.
		if (Application.getInstance() == null) return;
		List<SalesforceConnection> connections = getConnections();
		viewer.setInput(connections.toArray());
		if (!connections.isEmpty()) {
			// With a placeholder, the first entry is the placeholder. For example, a placeholder
			// plus two connections and a null initial selects the placeholder, so
			// getSelectedConnection returns null.
			if (connections.size() == 1 || initial == null) {
				select(connections.get(0));
			} else {
				// initial is non-null on this branch; the active connection and the first entry
				// are only later fallbacks.
				select(Dtils.firstNotNull(initial, ConnectionService.INSTANCE.getActiveConnection(), connections.get(0)));
			}
		}
	}

	private List<SalesforceConnection> getConnections() {
		// isRequired limits the list to connected connections. The placeholder is inserted at
		// index 0, so the fallbacks that take get(0) pick it.
		List<SalesforceConnection> list = Dtils.listOf(options.isRequired() ? ConnectionService.INSTANCE.getConnectedConnections()
				: ConnectionService.INSTANCE.getConnections());
		if (placeholder != null) {
			list.add(0, placeholder);
		}
		return list;
	}

	private void onConnectionEvent(Event2 e) {
		// Guards against an event being handled after the combo's widget has been disposed.
		if (viewer.getCombo().isDisposed()) return;

		SalesforceConnection selConn = getSelectedConnection();
		List<SalesforceConnection> connections = getConnections();
		viewer.setInput(connections.toArray());
		// The previous selection is matched by id, ignoring case, against the combo's own entries.
		// If it is gone, the first entry is chosen. When nothing real was selected, the placeholder is
		// reselected.
		if (selConn != null) {
			Optional<SalesforceConnection> sc = connections.stream()
					.filter(c -> c.getId().equalsIgnoreCase(selConn.getId())).findFirst();
			if (sc.isPresent()) {
				select(sc.get());
			} else if (connections.size() > 0) {
				select(connections.get(0));
			}
		} else if (placeholder != null) {
			select(placeholder);
		}
	}

	public void select(SalesforceConnection conn) {
		// A null connection clears the selection instead of selecting nothing explicitly.
		if (conn != null) {
			viewer.setSelection(new StructuredSelection(conn));
		} else {
			viewer.setSelection(new StructuredSelection());
		}
	}

	public SalesforceConnection getSelectedConnection() {
		// The read goes through callInUi, so callers off the UI thread can ask for the selection.
		SalesforceConnection selConn = UiUtils.callInUi(() -> (SalesforceConnection) UiUtils.getSelectedElement(viewer));
		// the placeholder entry stands for "no connection"
		if ((placeholder != null) && (selConn == null || selConn.getName().equalsIgnoreCase(options.placeholderText))) {
			return null;
		}
		return selConn;
	}

	public ConnectionCombo setSelectionListener(Consumer<SalesforceConnection> listener) {
		this.selectionListener = listener;
		return this;
	}

	private void connectionChanged(SelectionChangedEvent e) {
		// While disabled, selection changes still happen but notify no one; the listener receives
		// null for the placeholder.
		if (selectionListener != null && enabled) {
			selectionListener.accept(getSelectedConnection());
		}
	}

	public ConnectionConfig getSelectedConfig() {
		SalesforceConnection connection = getSelectedConnection();
		// Returns null when nothing or only the placeholder is selected.
		return connection == null ? null : connection.getConfig();
	}

	public void selectByName(String name) {
		if (Dtils.isBlank(name)) return;
		// If findByName returns null, select clears the selection.
		select(ConnectionService.INSTANCE.findByName(name));
	}

	/**
	 * This gates only the callback; the viewer's selection still changes.
	 */
	public void setListenerEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
