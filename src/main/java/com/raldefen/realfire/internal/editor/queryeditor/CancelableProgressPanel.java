/*
 * Shows a right-aligned status label next to a stop button. show makes the button visible for a
 * cancellable operation and hide removes it. Pressing it calls cancel, which shows a cancelling
 * message, runs the action given to setCancelAction and hides the button again.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class CancelableProgressPanel extends Composite {

	private Label messageLabel;
	private ToolItem stopItem;
	private ToolBar toolBar;
	private Runnable cancelAction;
	private boolean cancelled = false;

	/**
	 * Create the composite.
	 *
	 * @param parent
	 */
	public CancelableProgressPanel(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		messageLabel = new Label(this, SWT.NONE);
		// The label grabs the spare width and right-aligns, which pushes its text against the stop
		// button.
		messageLabel.setLayoutData(
				new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		messageLabel.setText("");

		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		stopItem = new ToolItem(toolBar, SWT.NONE);
		stopItem.addSelectionListener(new CancelSelectionListener(this));
		stopItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core",
				"icons/launch_stop.gif"));

		// The stop button starts hidden until show is called.
		hide();
	}

	protected void cancel() {
		// Without a registered action, pressing stop does nothing and the button stays visible.
		if (cancelAction != null) {
			setMessage("Cancelling Operation...");
			cancelled = true;
			cancelAction.run();
			// The button is hidden after the action runs, so it cannot be pressed again for the
			// same operation.
			toolBar.setVisible(false);
		}
	}

	public void hide() {
		toolBar.setVisible(false);
	}

	public void show() {
		cancelled = false;
		toolBar.setVisible(true);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
		// Re-lays out the panel so the label resizes to fit the new text.
		this.layout();
	}

	public void setCancelAction(Runnable cancelAction) {
		this.cancelAction = cancelAction;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
