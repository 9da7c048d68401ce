/*
 * Invalidates Salesforce sessions whose ids are typed one per line into a text area, using the
 * connection chosen in the toolbar picker. The Invalidate button reads the text, takes a copy of
 * the selected connection and runs the call under a progress dialog. Success is reported in an
 * info dialog and failure as a toolbar warning.
 */
package com.raldefen.realfire.internal.miscutilities;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class InvalidateSessionsPanel extends SubscribedComposite {
    private SalesforceConnection connection;

    private Toolbar toolbar;
    private ConnectionComboPicker connectionSelector;
    private TextViewerWidget sessionIdsInput;

    public InvalidateSessionsPanel(Composite parent, SalesforceConnection connection) {
        super(parent);
        
        this.connection = connection;

        buildToolbar();

        sessionIdsInput = new TextViewerWidget(this);
    }

    private void buildToolbar() {
        toolbar = new Toolbar(this);
        connectionSelector = toolbar.addConnectionPicker(connection);
        toolbar.addButton("Invalidate", "Invalidate Sessions", () -> invalidateSessions());
        toolbar.addFlexibleSpace();
        toolbar.setText("Enter one or more session ids and click on Invalidate");
    }

    private void invalidateSessions() {
        if (Dtils.isBlank(sessionIdsInput.getText())) {
            toolbar.showWarning("Please enter or more more session ids and try again");
            return;
        }

        // Replaces the stored connection with the picker's current copy, so each run uses whatever
        // is selected at click time.
        this.connection = connectionSelector.getSelectedConnectionCopy();

        // Each line becomes one id exactly as typed, with no trimming or blank-line removal. For
        // example, "a\n\nb" gives three entries, one of them empty.
        List<String> sessionIds = Arrays.asList(sessionIdsInput.getText().split("\n"));

        Utils.runWithProgress("Invalidating Sessions...", IProgressMonitor.UNKNOWN, monitor -> {
            try {
                connection.invalidateSessions(sessionIds);

                Utils.runInUiThread(() -> {
                    Utils.showInfo("Sessions Invalidated", "Specified sessions have been invalidated");
                });
            } catch (Exception e) {
                Utils.runInUiThread(() -> {
                    toolbar.showWarning(e.getMessage());
                });
            }
        });
    }
}
