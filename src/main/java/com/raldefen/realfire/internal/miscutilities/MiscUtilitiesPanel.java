/*
 * Hosts the Misc Utilities tabs, both built on the same connection. Process Values receives the
 * initial values text, and the other tab is Invalidate Sessions. On a free license only a notice
 * is shown and no tabs are built.
 */
package com.raldefen.realfire.internal.miscutilities;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import org.eclipse.swt.widgets.Composite;

public class MiscUtilitiesPanel extends SubscribedComposite {
    private SalesforceConnection connection;

    /**
     * The tab folder; each tab's view is created with it as its parent.
     */
    private TabFolderPanel toolbar;
    private String valuesText;

    public MiscUtilitiesPanel(Composite parent, SalesforceConnection connection, String valuesText) {
        super(parent);
        this.connection = connection;
        this.valuesText = valuesText;

        if (LicenseFeatures.INSTANCE.isFree()) {
            new MessagePanel(this, "Misc Utilities feature is available in Essential+ editions");
            // Returning here leaves toolbar null, since buildToolbar never runs.
            return;
        }

        buildToolbar();
    }

    private void buildToolbar() {
        toolbar = new TabFolderPanel(this);
        toolbar.addTab("Process Values", 
                    "icons2/diffWithClipboard.png;icons2/diffWithClipboard_dark.png", 
                    new ConvertValuesView(this.toolbar, connection, valuesText));
        toolbar.addTab("Invalidate Sessions", "icons2/gearPlain.png", new InvalidateSessionsPanel(this.toolbar, connection));

        // Tabs are selected by title, so this must match the label passed to addTab above.
        toolbar.selectTab("Process Values");
    }
}
