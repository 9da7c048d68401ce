/*
 * Places back, forward and a URL field in the first row of a three-column grid, with the browser
 * spanning all three columns below. A location listener copies each loaded address into the URL
 * field, including pages reached through the buttons.
 */
package com.raldefen.realfire.internal.editor.setup.model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Embedded browser for setup pages with back and forward buttons and a URL field.
 */
public class SetupBrowserWidget extends Composite {

	/**
	 * Package-visible so the button and key listeners, which receive this widget, can reach them.
	 */
	final Browser browser;
	final Text txtUrl;

	public SetupBrowserWidget(Composite parent, String url) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		Button back = new Button(this, SWT.PUSH);
		back.setText("<");
		back.addSelectionListener(new SetupBrowserBackListener(this));
		Button forward = new Button(this, SWT.PUSH);
		forward.setText(">");
		forward.addSelectionListener(new SetupBrowserForwardListener(this));
		txtUrl = new Text(this, SWT.BORDER);
		txtUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtUrl.addKeyListener(new SetupBrowserUrlKeyListener(this));
		browser = new Browser(this, SWT.NONE);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		browser.addLocationListener(LocationListener.changedAdapter(e -> txtUrl.setText(e.location)));
		// Loaded after the listener is added, so the first address also appears in the field.
		browser.setUrl(url);
	}
}
