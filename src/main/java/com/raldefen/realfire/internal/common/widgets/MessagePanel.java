/*
 * Shows one message in a label centred in a single-column panel; the label grabs all spare space,
 * so it stays centred as the panel resizes.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MessagePanel extends SubscribedPanel {

	public MessagePanel(Composite parent, String message) {
		super(parent);

		setLayout(new GridLayout(1, false));

		Label text = new Label(this, SWT.NONE);
		text.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		text.setText(message);
	}

}
