package com.raldefen.realfire.ui.view.soqlresult;

import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.soqlresult.ActionBarHost;
import com.raldefen.realfire.internal.view.soqlresult.SoqlResultView;
import com.raldefen.realfire.internal.view.soqlresult.StatusBarItem;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart2;

/***
 * Displays the results of a query in a datagrid.
 *
 *
 */
public class SoqlResultsView extends RfeViewPart implements ActionBarHost, ConnectionProvider, ISaveablePart2 {

	public static final String ID = "com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView";

	private static AtomicInteger secondaryId = new AtomicInteger();

	private String editorId;

	private Action actionPinView;

	private boolean pinned;

	private Composite container;

	private StatusBarItem statusLineContributionItem;

	private SoqlResultView soqlDatagrid;

	private IToolBarManager toolbarManager;

	private ConnectionPanel connContainer;
	
	public SoqlResultsView() {
	}

	/**
	 * Create contents of the view part.
	 *
	 * @param parent the parent composite
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Zero margins and spacing let the connection panel fill the view edge to edge.
		GridLayout g = new GridLayout(1, false);
		g.marginWidth = 0;
		g.marginHeight = 0;
		g.verticalSpacing = 0;
		parent.setLayout(g);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Container for connection and datagrid
		connContainer = new ConnectionPanel(parent, null);

		// The datagrid sits inside this container, which itself is a child of the connection
		// panel.
		container = new Composite(connContainer, SWT.NONE);
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 0;
		containerLayout.marginWidth = 0;
		containerLayout.marginHeight = 0;
		containerLayout.horizontalSpacing = 0;
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Datagrid
		soqlDatagrid = new SoqlResultView(container, this, true, this::updateTitle);
		soqlDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		statusLineContributionItem = new StatusBarItem();
		getViewSite().getActionBars().getStatusLineManager().add(statusLineContributionItem);

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void updateTitle(String title) {
		setPartName(title);
	}

	private void createActions() {
	}

	private void initializeToolBar() {
	}

	private void initializeMenu() {
	}

	@Override
	public void setFocus() {
		ErrorLogger.INSTANCE.trace(this.getClass());
	}

	/***
	 * Checks whether this view can be reused for a query from the given editor.
	 * It is not reusable when pinned, or when its grid is loading or is pinned.
	 *
	 * @param editorId id of the requesting editor
	 * @return true if this view can be reused
	 */
	public boolean isReusable(String editorId) {
		// Reuse needs all of these: not pinned, the grid not yet disposed, not loading and not
		// pinned, and a matching editor id ignoring case. A null requesting id
		// becomes the text "null", and any exception counts as not reusable.
		try {
			return !pinned && soqlDatagrid != null && !soqlDatagrid.isLoading()
					&& !soqlDatagrid.isPinned() && new StringBuilder().append(editorId).toString().equalsIgnoreCase(this.editorId);
		} catch (Exception e) {
			// ignore
			return false;
		}
	}

	/**
	 * Shows the given new records in the datagrid.
	 */
	public void setNewInputNewRecordsMode(SalesforceConnection conn, String sobject, List<SfdcRecord> recs) {

		// New-records mode gets a random editor id, so a query from an editor will not match it in
		// isReusable.
		this.editorId = Utils.newUuid();
		connContainer.setConnection(conn);
		soqlDatagrid.setNewRecordsInput(conn, sobject, recs);
		setPartName(sobject + " - New Records - " + conn.getName());
		// Marks the view dirty so closing it prompts to save the new records.
		setDirty(true);
	}

	/**
	 * Execute query and show results SOQL
	 */
	public void setNewInput(String name, SalesforceConnection conn, String soql, String processedSoql, int batchSize,
	        ScriptExecutionOptions options, String editorId) {

		// Runs the query first, then updates the connection panel and remembers which editor
		// asked, for later reuse checks.
		soqlDatagrid.executeQuery(name, conn, soql, processedSoql, batchSize, options);

		connContainer.setConnection(conn);
		this.editorId = editorId;
	}

	/**
	 * Query based on SObject and ID
	 */
	public void setNewInput(SalesforceConnection conn, String type, String id) {
		// With no type given, the object type is looked up from the record id through the
		// connection.
		if (type == null) {
			type = conn.getObjectNameForId(id);
		}

		soqlDatagrid.setQueryAndFilter(conn, type, id);

		connContainer.setConnection(conn);
		setPartName(type + " " + id + " - " + conn.getName());
	}

	public static String getNewSecondaryId() {
		return "" + secondaryId.incrementAndGet();
	}

	@Override
	public void refreshActionsState() {
		try {
			boolean disableAll = !soqlDatagrid.isLoading() && soqlDatagrid.hasMoreRecords();
		} catch (Exception e) {
			ErrorLogger.INSTANCE.logError("Exception while refreshing action states", e);
		}
	}

	@Override
	public void setDatagridTooltip(String tooltip) {
		this.setTitleToolTip(tooltip);
	}

	@Override
	public void setStatusError(String status) {
		this.statusLineContributionItem.showError(status);
	}

	@Override
	public void setStatus(String status) {
		this.statusLineContributionItem.setMessage(status);
	}

	@Override
	public void dispose() {
		// Setting the grid to null after disposal is what the null checks in isReusable, isDirty
		// and getConnection guard against.
		soqlDatagrid.dispose();
		soqlDatagrid = null;
		super.dispose();
	}

	public String getEditorId() {
		return editorId;
	}

	public SoqlResultsView setEditorId(String editorId) {
		this.editorId = editorId;
		return this;
	}


	@Override
	public void setDirty(boolean dirty) {
		// Only signals a change on the UI thread; the actual dirty state is read from the datagrid
		// in isDirty.
		Utils.runInUiThread(() -> {
			firePropertyChange(PROP_DIRTY);
		});
	}

	// ISaveablePart2

	public void doSave(IProgressMonitor monitor) {
		try {
			// Save failures go to the error handler and are not thrown from doSave.
			soqlDatagrid.saveRecords(monitor, true);
		} catch (Exception e) {
			Utils.handleError(e);
		}
	}

	public void doSaveAs() {
		// Save As is not supported
	}

	public boolean isDirty() {
		// While an update is in progress, the view never reports itself dirty, so no save prompt
		// appears.
		if (Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
			return false;
		}

		if (soqlDatagrid != null && soqlDatagrid.isDirty()) {
			return true;
		}

		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// A save on close is always requested, and DEFAULT below leaves the prompt to the
		// workbench.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.DEFAULT;
	}

	public SoqlResultView getSoqlDatagrid() {
		return soqlDatagrid;
	}

	@Override
	public SalesforceConnection getConnection() {
		// Returns null until the grid has a query state.
		return (soqlDatagrid != null && soqlDatagrid.getQueryState() != null)
				? soqlDatagrid.getQueryState().getConnection()
				: null;
	}
}
