/*
 * Shows a record count line for one sobject and lets the user refresh it either accurately or as
 * an estimate. The widgets are built lazily in init. Each refresh sets a busy flag and updates the
 * counts through the connection in a background job. It then rereads the connection's summary on
 * the UI thread to redraw the text.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RecordCountPanel extends SubscribedComposite implements Initializable {
	
	private SalesforceConnection connection;
	private String sobjectName;
	private Text countText;
	/**
	 * Set while a background refresh runs, so repeated clicks start no second job.
	 */
	private boolean refreshing;

	public RecordCountPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}

	/**
	 * Returns early when the text was disposed, because this runs on the UI thread after a
	 * background job and the panel may be gone by then. A negative count means the count was not
	 * calculated yet; with no summary the existing text stays.
	 */
	private void updateCountText() {
		if (countText.isDisposed()) {
			return;
		}
		SobjectSummary summary = connection.getSobjectSummary(sobjectName);
		if (summary != null) {
			if (summary.getRecordCount() < 0) {
				countText.setText("Record count is not calculated yet. Please refresh the record count to see the value.");
			} else {
				String time = Utils.formatDatetimePreference(summary.getRecordCountRefreshedTime());
				String count = Utils.formatLongNumber(summary.getRecordCount());
				countText.setText("Object has " + count + " records (retrieved at " + time + ")");
			}
		}
		countText.update();
	}
	
	public void refreshRecordCount(boolean accurate) {
		if (refreshing) {
			return;
		}
			
		refreshing = true;
		// update() repaints at once, so the message shows before the job starts.
		countText.setText("Refreshing record count...");
		countText.update();
		
		connection.runInBackground("Refreshing Record Count...", false, monitor -> {
			try {
				monitor.beginTask("Refreshing Record Count...", IProgressMonitor.UNKNOWN);
				connection.applyRecordCounts(Dtils.listOf(sobjectName), accurate, monitor);
			} finally {
				refreshing = false;
				Utils.runInUiThread(() -> {
					updateCountText();
				});
			}
		});
	}

	/**
	 * Runs once: a non-null countText means the widgets already exist. The first toolbar button
	 * passes true for the accurate count and the second passes false for the estimate.
	 */
	@Override
	public void init() {
		if (countText != null) {
			return;
		}
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		
		Toolbar toolbar = new Toolbar(this);
		toolbar.addTextItem("icons2/forceRefresh.png;icons2/forceRefresh_dark.png", "Refresh Accurate", 
				"Refresh accurate record count. Executes a select count() query and hence can be slower", () -> {
			refreshRecordCount(true);
		});
		
		toolbar.addTextItem("icons2/buildLoadChanges.png", "Refresh Estimate", 
				"Refreshes estimate record count. It is very fast but count could be vary from actual count by unpredictable number.", () -> {
					refreshRecordCount(false);
		});
		
		countText = new Text(this, SWT.READ_ONLY);
		countText.setBackground(UIResources.getColorWidgetBg());
		countText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		countText.setFont(Utils.getDialogFont());
		
		layout();
		updateCountText();
	}
}
