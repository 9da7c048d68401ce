/*
 * Builds a small busy panel with a message, an indeterminate bar and a task line, plus a stop
 * button when a cancel action is given. setMessage and updateTaskName change those two labels and
 * lay the panel out again, doing nothing once it is disposed, so late calls from finishing work
 * are ignored.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An inline busy panel: a message, a running bar and, when a cancel action is given, a stop
 * button. Callers dispose it when the work ends.
 */
public class ProgressIndicator extends Composite {

	private final Label messageLabel;
	private final Label taskLabel;

	public ProgressIndicator(Composite parent, String message, Runnable cancelAction) {
		super(parent, SWT.NONE);
		// With a stop button there are two columns: the button sits in the right column spanning
		// three rows, while the message, bar and task label stack in the left column.
		setLayout(new GridLayout(cancelAction == null ? 1 : 2, false));
		// A GridData is set only when the parent uses GridLayout, since other layouts expect other
		// layout data.
		if (parent.getLayout() instanceof GridLayout) {
			setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		}

		messageLabel = new Label(this, SWT.NONE);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		messageLabel.setText(message == null ? "" : message);

		if (cancelAction != null) {
			ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
			toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 3));
			ToolItem stop = new ToolItem(toolBar, SWT.NONE);
			stop.setImage(UIResources.getImage("icons/launch_stop.gif"));
			stop.setToolTipText("Cancel");
			stop.addListener(SWT.Selection, e -> {
				// The button is disabled first so the cancel action cannot be started again by
				// further clicks, and the message changes before the action runs.
				stop.setEnabled(false);
				setMessage("Cancelling Operation...");
				cancelAction.run();
			});
		}

		// Indeterminate, so it shows activity but no amount of progress.
		ProgressBar bar = new ProgressBar(this, SWT.INDETERMINATE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The task line starts empty until updateTaskName fills it.
		taskLabel = new Label(this, SWT.NONE);
		taskLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	public void setMessage(String message) {
		if (!isDisposed()) {
			messageLabel.setText(message == null ? "" : message);
			layout(true);
		}
	}

	public void updateTaskName(String name) {
		if (!isDisposed()) {
			taskLabel.setText(name == null ? "" : name);
			layout(true);
		}
	}
}
