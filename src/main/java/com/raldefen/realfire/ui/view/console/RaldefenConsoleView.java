/*
 * The standard console is wrapped in a padded composite whose background is repainted from the
 * connection carried by each Connections_Updated event. The subscription is made when the field is
 * initialized and released in dispose before the superclass teardown.
 */
package com.raldefen.realfire.ui.view.console;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.ui.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.internal.console.ConsoleView;

/**
 * This class extends the default {@linkplain ConsoleView} so that
 * the console background follows the color of the updated connection
 *
 */
public class RaldefenConsoleView extends ConsoleView {
    public static final String Id = "com.raldefen.realfire.ui.view.console.RaldefenConsoleView";

    private Composite bgParent;

    private Subscriptions subs = new Subscriptions()
            .subscribe(EventType.Connections_Updated, this::handleConnectionUpdated)
            ;


    @Override
    public void dispose() {
        subs.unsubscribe();
        super.dispose();
    }

    private void handleConnectionUpdated(Event2 evt) {
        // The repaint is posted to the UI thread because SWT widgets may only be touched there.
        // The event data is cast to SalesforceConnection, so the event must carry one.
        Utils.runInUiThread( () -> {
            SalesforceConnection sfconn = (SalesforceConnection) evt.getData();
            bgParent.setBackground(sfconn.getColor());
        });
    }

    /**
     * Creates a wrapping composite so that different background
     * colors can be applied.
     */
    @Override
    public void createPartControl(Composite parent) {
        bgParent = new Composite(parent, SWT.NONE);
        GridLayout gl   = new GridLayout(1, false);
        // The 4-pixel margins leave a strip of bgParent visible around the console, and that strip
        // is where the connection colour shows.
        gl.marginWidth  = 4;
        gl.marginHeight = 4;
        gl.verticalSpacing = 0;
        bgParent.setLayout(gl);
        super.createPartControl(bgParent);
        // The console control is the first child that super.createPartControl adds to bgParent,
        // and grabbing space in both directions makes it fill the wrapper.
        bgParent.getChildren()[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
}
