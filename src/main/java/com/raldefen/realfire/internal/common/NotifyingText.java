package com.raldefen.realfire.internal.common;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Search text that reports every change of its text to a consumer.
 */
public class NotifyingText extends Text {

	public NotifyingText(Composite parent, Consumer<String> onTextChange) {
		super(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		if (onTextChange != null) {
			addModifyListener(e -> onTextChange.accept(getText()));
		}
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing of this SWT widget
	}
}
