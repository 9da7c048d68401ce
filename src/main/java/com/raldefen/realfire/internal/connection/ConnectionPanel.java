/*
 * Panel tied to one connection, placed inside a wrapper composite it creates around itself. In
 * dark theme the wrapper's background takes the connection colour. The wrapper's margins come from
 * the connection-colour size preference, so the colour shows as a border around the panel. The
 * panel re-applies this whenever an update or removal event names the same connection id.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ConnectionPanel extends Composite {

    protected Subscriptions subscriptions = new Subscriptions();

    protected SalesforceConnection connection;
    private Composite parentComposite;
    /**
     * Disposed together with the panel; subclasses can hand it work.
     */
    protected Refresher lifecycle = new Refresher();
	/**
	 * Static, so every new panel overwrites it with its own wrapper's layout object.
	 */
	private static GridLayout sharedLayout;

    public ConnectionPanel(Composite parent, SalesforceConnection conn) {
        // createWrapper must be static because it runs as the super-constructor argument, before
        // the instance exists.
        super(createWrapper(parent), SWT.NONE);
        // parentComposite is the wrapper created above, not the caller's parent.
        parentComposite = getParent();

        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 3;
        layout.marginHeight = 3;
        layout.verticalSpacing = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        setBackground(UIResources.getColorWidgetBg());

        setConnection(conn);

        subscriptions.subscribe(EventType.Connections_Updated, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
        subscriptions.subscribe(EventType.Connection_Removed, x -> Utils.runInUiThread(() -> onConnectionEvent(x)));
    }

    @Override
    public void dispose() {
        subscriptions.unsubscribe();
        lifecycle.dispose();

        super.dispose();
    }

    /**
     * Replaces whatever layout the caller's parent had with a zero-margin, zero-spacing
     * single-column grid, so the wrapper fills it edge to edge.
     */
    private static Composite createWrapper(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        parent.setLayout(layout);

        Composite panel = new Composite(parent, SWT.NONE);
        sharedLayout = new GridLayout(1, false);
        sharedLayout.marginWidth = 3;
        sharedLayout.marginHeight = 3;
        sharedLayout.verticalSpacing = 0;

        panel.setLayout(sharedLayout);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        return panel;
    }


    private void onConnectionEvent(Event2 e) {
        // The event payload is expected to be a SalesforceConnection; any other type fails this
        // cast.
        SalesforceConnection conn = (SalesforceConnection) e.getData();
        // Matches by id because the event can carry a new object for the same connection.
        if (connection != null && conn != null && connection.getId().equals(conn.getId())) {
            // If this is the current connection object, then update our connection object
            setConnection(conn);
        }
    }

    /**
     * The field is updated even when the wrapper is already disposed; only the widget changes are
     * skipped.
     */
    public void setConnection(SalesforceConnection conn) {
        this.connection = conn;

        if (parentComposite.isDisposed()) {
            return;
        }

        // Outside dark theme the background is never touched, although the margins below still
        // change.
        if (Utils.isDarkTheme()) {
            // Use color in dark mode
            if (conn != null) {
                parentComposite.setBackground(conn.getColor());
            } else {
                parentComposite.setBackground(null);
            }
        }

		// Wrapper margin sized from the connection color preference
		if (conn != null) {
			GridLayout wrapperLayout = (GridLayout) parentComposite.getLayout();
			wrapperLayout.marginHeight = Preferences.getConnColorSize();
			wrapperLayout.marginWidth = Preferences.getConnColorSize();
		}

        // Re-lays out the wrapper so the new margins and colour take effect right away.
        parentComposite.layout();
    }

    /**
     * An empty override switches off SWT's subclassing check.
     */
    @Override
    protected void checkSubclass() {
    }
}
