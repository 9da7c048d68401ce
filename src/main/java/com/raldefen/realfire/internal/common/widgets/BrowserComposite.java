/*
 * Panel that hosts an SWT Browser, optionally preceded by a Toolbar, and lets callers navigate it
 * and read its current URL.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class BrowserComposite extends SubscribedPanel {

    private Browser browser;

    public BrowserComposite(Composite parent, boolean showToolbar) {
        super(parent);
        // The toolbar is created before the browser so that it comes first in the panel's grid
        // layout.
        if(showToolbar) addToolbar(this);
        createBrowser(this);
    }

    private void createBrowser(Composite parent) {
        browser = new Browser(parent, SWT.NONE);
        // The browser grabs all free space and spans three columns and two rows of the grid.
        browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 2));
    }

    private void addToolbar(Composite parent) {
        new Toolbar(parent);

    }

    @Override
    protected void checkSubclass() {
    }

    public void setUrl(String url) {
        browser.setUrl(url);
    }

    public String getUrl() {
        return browser.getUrl();
    }
}
