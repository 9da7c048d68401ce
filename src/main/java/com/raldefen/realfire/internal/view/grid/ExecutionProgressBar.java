/*
 * Shows a status row with an optional stop button, a message label and a progress bar from 0 to
 * 100. A background job moves the bar in a repeating sweep instead of reporting real progress. The
 * job advances a shared counter and posts UI updates that set the bar and re-apply the current
 * message. The loop ends once the bar is disposed, and setMessage changes the text that the next
 * update shows.
 */
package com.raldefen.realfire.internal.view.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProgressMonitorWrapper;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class ExecutionProgressBar extends SubscribedComposite {

	private ProgressBar progressBar;
	private Label messageLabel;
	private ToolBar toolBar;
	ToolItem stopItem;

	private String message;

	public ExecutionProgressBar(Composite parent, String message, Runnable stopHandler) {
		super(parent, SWT.NONE);

		// A blank or null message falls back to "Executing".
		this.message = Dtils.firstNotBlank(message, "Executing");

		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Three columns hold the toolbar, label and bar, in the order they are created below.
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.verticalSpacing = 5;
		gl_composite.marginWidth = 3;
		gl_composite.marginHeight = 3;
		gl_composite.horizontalSpacing = 5;
		setLayout(gl_composite);

		toolBar = new ToolBar(this, SWT.RIGHT | SWT.FLAT);

		// Without a handler no stop button is added, but the empty toolbar still fills the first
		// grid column.
		if(stopHandler != null) {
			stopItem = new ToolItem(toolBar, SWT.NONE);
			stopItem.addSelectionListener(new StopListener(this, stopHandler));
			stopItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/launch_stop.gif"));
			stopItem.setEnabled(true);
		}

		messageLabel = new Label(this, SWT.NONE);
		messageLabel.setText(this.message);

		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setEnabled(false);

		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		progressBar.setLayoutData(gd_progressBar);

		// animates the bar in the background until it is disposed
		UiHelper.runInBackground("", true, (IProgressMonitor monitor) -> {
			new ProgressMonitorWrapper(monitor);
			AtomicInteger count = new AtomicInteger();
			AtomicInteger wrap = new AtomicInteger();
			// Ticks every 200 ms. The job and the UI callback wrap count back to 1 near 100, so one sweep
			// takes about 20 seconds and the bar keeps cycling. The dispose check ends the job.
			while (count.get() <= 100) {
				count.updateAndGet(c -> c >= 100 ? 1 : c + 1);
				wrap.incrementAndGet();
				Dtils.sleepMs(200);

				if(progressBar.isDisposed()) {
					break;
				}

				UiHelper.asyncExec(() -> {
					if(progressBar.isDisposed()) {
						return;
					}

					// The UI update can run after the job has already moved count on, so this
					// check caps the bar. With count at 100 it resets to 1 and the selection
					// becomes 2, keeping the selection within 2..100.
					if((count.get() + 1) > 100) {
						count.set(1);
					}

					progressBar.setSelection(count.get() + 1);

					// The message is re-applied on every tick, so text set through setMessage
					// shows up within about 200 ms.
					messageLabel.setText(this.message);
				});
			}
		});
	}

	/**
	 * The empty override turns off SWT's subclassing check for this widget.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Only stores the text for the animation callback to show; the label itself is not updated
	 * here.
	 */
	public void setMessage(String message) {
		this.message = message;
		if(!UiHelper.isDisposed(this)) {
			layout();
		}
	}
}
