/*
 * Shows the record count of a single sobject and offers two toolbar buttons that refresh it, one
 * accurate and one estimated. The constructor creates no widgets. init builds the toolbar and the
 * text once, then shows the cached count from the connection's sobject summary. A refresh marks a
 * busy flag, asks the connection to recount in the background, and then returns to the UI thread
 * to show the result. The text must exist before a refresh or update is called, so init has to run
 * first.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class RecordCountWidget extends SubscribedPanel implements Initializable  {

	private SalesforceConnection connection;
	private String objectName;
	private Text recordCountText;
	/**
	 * Set on the UI thread and cleared in the background job's finally block, so while it is set,
	 * new refresh clicks are ignored.
	 */
	private boolean refreshing;
	
	
	public RecordCountWidget(Composite parent, SalesforceConnection connection, String objectName)	{
		super(parent, SWT.NONE);
		this.connection = connection;
		this.objectName = objectName;
	}
	
	
	/**
	 * This is also called through asyncExec after the background job ends, when the widget may
	 * already have been disposed, and in that case nothing is touched. If the connection has no
	 * summary for the object, the text keeps its old value, for example "Refreshing record
	 * count...".
	 */
	private void updateRecordCountText() {
		if(recordCountText.isDisposed()) {
			return;
		}
		SobjectSummary os = connection.getSobjectSummary(objectName);
		if(os != null)	{
			// A negative count is taken to mean no count has been fetched yet. Zero or more is
			// formatted together with the time it was refreshed.
			if(os.getRecordCount() < 0)	{
				recordCountText.setText("Record count is not calculated yet. Please refresh the record count to see the value.");
			} else {
				recordCountText.setText("Object has "+UiUtils.formatNumber(os.getRecordCount())+" records (retrieved at "+UiUtils.formatDateTime(os.getRecordCountRefreshedTime())+")");
			}
		}
		// Forces the text to repaint now, before any further work on the UI thread.
		recordCountText.update();
	}


	/**
	 * The accurate flag is passed straight to applyRecordCounts. The toolbar sends true for
	 * "Refresh Accurate" and false for "Refresh Estimate".
	 */
	public void refreshRecordCount(boolean accurate) {
		if(refreshing)	{
			return;
		}
		refreshing = true;
		// The placeholder is shown right away and repainted, because the real value only arrives
		// after the background job finishes.
		recordCountText.setText("Refreshing record count...");
		recordCountText.update();
		
		connection.runInBackground("Refreshing Record Count...", false, (monitor) -> {
			try {
				monitor.beginTask("Refreshing Record Count...", IProgressMonitor.UNKNOWN);
				connection.applyRecordCounts(Dtils.listOf(objectName), accurate, monitor);
			} finally {
				refreshing = false;
				// SWT widgets may only be touched on the UI thread, so the text update is posted
				// there from the background job.
				UiUtils.asyncExec(() -> {
					updateRecordCountText();
				});
			}
		});
	}


	@Override
	public void init() {
		// recordCountText serves as the marker that init has already run, so repeated calls build
		// nothing twice.
		if(recordCountText != null)	{
			return;
		}
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		this.setLayout(layout);
		
		Toolbar buttonBar = new Toolbar(this);
		buttonBar.addTextItem("icons2/forceRefresh.png;icons2/forceRefresh_dark.png", "Refresh Accurate", "Refresh accurate record count. Executes a select count() query and hence can be slower",  () -> refreshRecordCount(true));
		buttonBar.addTextItem("icons2/buildLoadChanges.png", "Refresh Estimate", "Refreshes estimate record count. It is very fast but count could be vary from actual count by unpredictable number.",  () -> refreshRecordCount(false));
		
		recordCountText = new Text(this, SWT.READ_ONLY);
		recordCountText.setBackground(UIResources.getColorWidgetBg());
		recordCountText.setLayoutData(new GridData(SWT.FILL,  SWT.CENTER, true , false, 1, 1));
		recordCountText.setFont(UiUtils.getTextFont());
		layout();
		
		// Shows the count already cached on the connection without starting a refresh.
		updateRecordCountText();
	}

}
