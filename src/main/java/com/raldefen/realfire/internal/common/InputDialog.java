/*
 * JFace input dialog that can switch to a multi-line, wrapping, scrollable text field; only the
 * multi-line form can be resized.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * JFace input dialog whose text field may take several lines.
 */
public class InputDialog extends org.eclipse.jface.dialogs.InputDialog {

	private final boolean multiLine;

	public InputDialog(Shell shell, String title, String message, String initialValue, boolean multiLine) {
		// No input validator is passed, so any text is accepted.
		super(shell, title, message, initialValue, null);
		this.multiLine = multiLine;
	}

	@Override
	protected int getInputTextStyle() {
		return multiLine ? SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP : super.getInputTextStyle();
	}

	@Override
	protected boolean isResizable() {
		return multiLine;
	}
}
