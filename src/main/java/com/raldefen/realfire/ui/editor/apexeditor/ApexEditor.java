/*
 * A text editor for Apex scripts that places the inherited source viewer inside a connection
 * panel, below an ApexEditorToolbar. init turns each supported input into an ApexEditorInput and
 * records the file as recent. createPartControl then builds the layout and syncs the panel with
 * the toolbar's selected connection. executeApex takes the selected or whole text, may substitute
 * variables, logs the run to history and schedules an ApexExecutorJob. The job's success and error
 * callbacks clear the executor field and report results through the toolbar and ExecutionUtils. A
 * static field remembers the last focused editor for other parts of the UI.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.FileProvider;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.apexlooper.ApexLooperEditorInput;
import com.raldefen.realfire.internal.common.MenuBuilder;
import org.eclipse.swt.widgets.Composite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.model.ExecuteApexContext;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView;
import com.github.underscore.Tuple;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.genericeditor.ExtensionBasedTextEditor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

@SuppressWarnings("restriction")
public class ApexEditor extends ExtensionBasedTextEditor implements FileProvider, ConnectionProvider {

	/**
	 * Set on every focus. getLatestApexEditor drops it once that editor's source viewer is gone,
	 * so callers receive null instead of a disposed editor.
	 */
	private static ApexEditor latestApexEditor = null;

	public static final String ID = "com.raldefen.ui.editor.apexeditor.ApexEditor";

	private DebugLog latestDebugLog = null;

	private ExecutionHistoryService historyService = ExecutionHistoryService.instance;

	private ApexEditorInput input;

	private ApexEditorToolbar toolbar;

	/**
	 * Tri-state override for isDirty: null defers to the text editor's own state, while a non-null
	 * value forces a single true report.
	 */
	private Boolean dirty = null;
	/**
	 * Non-null only while a job is running; executeApex uses it to refuse a second concurrent run,
	 * and both completion handlers reset it to null.
	 */
	private ApexExecutorJob executor = null;
	private StopWatch stopWatch = new StopWatch();
	private ConnectionPanel connContainer;
	private File file;

	public ApexEditor() {
		ErrorLogger.INSTANCE.trace(ApexEditor.class);
	}

	/**
	 * Failure callback of the job. It clears the running marker first, so a new execution can
	 * start even after a cancellation, which then shows nothing further.
	 */
	private void handleOnError(ExecuteApexContext ctx, Throwable error) {
		executor = null;
		toolbar.executionCompleted();

		/* If it is user canceled no need to display error */
		if (error instanceof UserCanceledException) {
			return;
		}

		error.printStackTrace();
		toolbar.setStatus("");
		toolbar.setError(error.getMessage());
		// The response may be null when the call failed before a reply, so the Apex text becomes
		// null and the elapsed time -1; the message falls back to error.toString() when getMessage
		// is blank.
		ExecutionUtils.printApexExecution(ctx.getConnection(), ctx.getResponse() == null ? null : ctx.getResponse().getApex(),
				Dtils.firstNotBlank(error.getMessage(), error.toString()), null, null,
				(ctx.getResponse() == null ? -1 : ctx.getResponse().getTimeTaken()));
	}

	/**
	 * Success callback; keeps the response's debug log in latestDebugLog and lets ExecutionUtils
	 * display the result.
	 */
	protected void handleOnSuccess(ExecuteApexContext ctx) {
		executor = null;
		toolbar.executionCompleted();
		toolbar.setStatus("Execution completed");

		this.latestDebugLog = ctx.getResponse().getDebugLog();
		ExecutionUtils.showApexResponse(ctx);
	}

	/**
	 * Accepts three input kinds and wraps plain file inputs in an ApexEditorInput with no
	 * connection, so the rest of the editor can always use this.input; any other input type throws
	 * SystemException.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (input instanceof ApexEditorInput) {
			this.input = (ApexEditorInput) input;
			this.file = UiHelper.toFile((FileStoreEditorInput) input);
		} else if (input instanceof FileStoreEditorInput) {
			this.input = new ApexEditorInput(null, UiHelper.toFile(((FileStoreEditorInput) input).getURI()));
			this.file = UiHelper.toFile((FileStoreEditorInput) input);
		} else if (input instanceof FileEditorInput) {
			this.input = new ApexEditorInput(null, UiHelper.toFile(((FileEditorInput) input).getURI()));
			this.file = UiHelper.toFile((FileEditorInput) input);
		} else {
			throw new SystemException("Unrecognized input format " + input.getClass().getName());
		}

		// The converted input, not the one passed in, is handed to super.init, so the inherited
		// editor works on the ApexEditorInput.
		RecentFilesManager.INSTANCE.addPath(UiHelper.uriToPath(this.input.getURI()));
		super.init(site, this.input);
	}

	@Override
	public void createPartControl(Composite parent) {
		// Zero margins and spacing make the connection panel, toolbar and text area sit flush
		// against each other.
		GridLayout parentLayout = new GridLayout(1, false);
		parentLayout.marginWidth = 0;
		parentLayout.marginHeight = 0;
		parentLayout.verticalSpacing = 0;
		parent.setLayout(parentLayout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		connContainer = new ConnectionPanel(parent, null);

		// The split pane is a child of the connection panel, so the whole editor appears inside
		// that panel.
		SashForm sash = new ResizableSplitPane(connContainer, SWT.VERTICAL | SWT.SMOOTH);
		sash.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		sash.setSashWidth(1);

		Composite comp = new Composite(sash, SWT.NONE);
		GridLayout compLayout = new GridLayout(1, false);
		compLayout.marginWidth = 0;
		compLayout.marginHeight = 0;
		compLayout.verticalSpacing = 0;
		comp.setLayout(compLayout);
		comp.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		this.toolbar = new ApexEditorToolbar(comp, this);
		toolbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// Keeps the connection panel in step whenever the user picks another connection in the
		// toolbar combo.
		toolbar.setConnectionChangeCallback(c -> {
			connContainer.setConnection(c);
		});

		// A connection carried by the input overrides the toolbar's default choice of the first
		// known connection.
		if (input.getConnection() != null) {
			toolbar.selectConnection(input.getConnection());
		}

		// Syncs the panel with whatever the toolbar ended up selecting, whether that came from the
		// input or from the toolbar's own default.
		connContainer.setConnection(toolbar.getSelectedConnection());

		Composite apexEditorSash = new Composite(comp, SWT.NONE);
		apexEditorSash.setLayout(new FillLayout());
		apexEditorSash.setLayoutData(UiHelper.fillData());
		// The inherited text editor is created inside a FillLayout container, so it fills the grid
		// cell below the toolbar.
		super.createPartControl(apexEditorSash);
		// The sash has a single child here, and one weight gives it the whole area.
		sash.setWeights(1);
	}

	@Override
	public String getTitleToolTip() {
		return input.getToolTipText();
	}

	/**
	 * Shows an error in the toolbar and returns false when a run is already in progress, when no
	 * connection is selected or when there is no text; otherwise it schedules the job and returns
	 * true.
	 */
	public boolean executeApex() {
		if (executor != null) {
			toolbar.setError(
					"There is already a apex being executed. Please cancel that or wait for it to complete before executing another one.");
			return false;
		}

		SalesforceConnection conn = toolbar.getSelectedConnection();

		if (conn == null) {
			toolbar.setError(
					"Please select a connection to execute the apex. If there are no connections listed, try adding a new connection using 'Manage Connection' option.");
			return false;
		}

		// Ensures the connection is established before variables are resolved against it and
		// before the job uses it.
		conn.connectIfNeeded();

		String origApex = getExecuteText();

		if (StringUtils.isEmpty(origApex)) {
			toolbar.setError("Please enter apex to execute and try again.");
			setFocusToText();
			return false;
		}

		String apex = origApex;

		// Substitution runs only when the user has not disabled it in the Apex options and the
		// license includes EssentialPlus features; otherwise the text is sent unchanged.
		if (!Preferences.getApexOptions().isSkipVariables() && LicenseFeatures.INSTANCE.isEssentialPlus()) {
			Tuple<String, List<String>> result = VariableManager.instance.resolve(conn, origApex);

			// The tuple holds the rewritten Apex in fst and the undefined variable names in snd;
			// any undefined name aborts the run with a BusinessException listing them.
			if (!result.snd().isEmpty()) {
				throw new BusinessException(
						"Variables [" + Dtils.toCsv(result.snd())
								+ "] not defined. Please add them in the Variables view and try again.");
			}
			apex = result.fst();
		}

		// History stores both the typed text and the substituted text under the connection name.
		historyService.addItem(toolbar.getSelectedConnection().getName(), origApex, apex);
		toolbar.setStatus("Executing Apex...");
		// The job receives the log levels currently chosen in the toolbar and reports back through
		// the two handlers on this editor.
		executor = new ApexExecutorJob(conn, this::handleOnSuccess, this::handleOnError, apex,
				toolbar.getLogLevels());
		stopWatch.reset();
		// Scheduling through the site's progress service ties the job's busy indication to this
		// editor part.
		getSchedulingService().schedule(executor);
		return true;
	}

	/**
	 * A non-empty selection is executed on its own; otherwise the whole document text is used.
	 */
	private String getExecuteText() {
		String text = getSelectedText();
		if (StringUtils.isEmpty(text)) {
			text = getText();
		}
		return text;
	}

	public void refreshConnectionsCombo() {
		toolbar.initConnections();
	}

	public ApexEditorInput getInput() {
		return input;
	}

	public String getSelectedText() {
		return getSourceViewer().getTextWidget().getSelectionText();
	}

	public String getText() {
		return getSourceViewer().getTextWidget().getText();
	}

	public static ApexEditor getLatestApexEditor() {
		if (latestApexEditor != null && latestApexEditor.getSourceViewer() == null) {
			latestApexEditor = null;
		}
		return latestApexEditor;
	}

	@Override
	public void setFocus() {
		// Recording this editor on focus makes it the one getLatestApexEditor returns.
		latestApexEditor = this;
		super.setFocus();
	}

	public void setFocusToText() {
		getSourceViewer().getTextWidget().setFocus();
	}

	private StyledText getTextWidget() {
		return getSourceViewer().getTextWidget();
	}

	/**
	 * When dirty is set, this reports true once and clears it, so later calls fall back to the
	 * text editor's own state.
	 */
	@Override
	public boolean isDirty() {
		Boolean val = dirty;
		if (val == null)
			return super.isDirty();

		dirty = null;
		return true;
	}

	/**
	 * Inserts directly into the widget, then fires PROP_DIRTY so the workbench re-queries isDirty
	 * and updates the save state.
	 */
	public void insertApex(String apex) {
		UiHelper.insertText(getTextWidget(), apex);
		firePropertyChange(PROP_DIRTY);
	}

	public IWorkbenchSiteProgressService getSchedulingService() {
		return getSite().getService(IWorkbenchSiteProgressService.class);
	}

	@Override
	public void showBusy(boolean busy) {
		super.showBusy(busy);
	}

	@Override
	public void close(boolean save) {
		super.close(save);
	}

	/**
	 * Cancels the running job if there is one and returns true even when nothing was running.
	 */
	public boolean cancelExecuteApex() {
		if (executor != null)
			executor.cancel();
		return true;
	}

	public void openDebugLog() {
	}

	public void execute() {
		executeApex();
	}

	/**
	 * Opens the history view through its command, then filters it to Apex entries.
	 */
	public void openExecutionHistory() {
		UiHelper.runCommand("com.raldefen.realfire.ui.command.ShowExecutionHistory", null);
		ExecutionHistoryView.setExecutionHistoryFilter("Apex");
	}

	@Override
	public SalesforceConnection getConnection() {
		return toolbar.getSelectedConnection();
	}

	/**
	 * Inputs set later in this editor instance are also added to the recent files list when they
	 * come from the file store.
	 */
	@Override
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);

		if (input instanceof FileStoreEditorInput) {
			RecentFilesManager.INSTANCE.addPath(UiHelper.uriToPath(((FileStoreEditorInput) input).getURI()));
		}
	}

	/**
	 * Adds Execute to the context menu and, with EssentialPlus features, an "Execute Other"
	 * submenu holding the Apex Looper, before the inherited text editor entries.
	 */
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		menu.add(UiHelper.createAction("Execute", "execute.gif", () -> executeApex()));

		if(LicenseFeatures.INSTANCE.isEssentialPlus()) {
			MenuBuilder sf = new MenuBuilder("Execute Other", "execute.gif");
			sf.add(UiHelper.createAction("Apex Looper", () -> executeLooper()));
			menu.add(sf.build());
		}
		super.editorContextMenuAboutToShow(menu);
	}

	/**
	 * Opens the Apex Looper with the current connection and the same text executeApex would run,
	 * either the selection or the whole document.
	 */
	public void executeLooper() {
		ActionsManager.INSTANCE.openWidgetedInput(new ApexLooperEditorInput(toolbar.getConnection(), getExecuteText()));
	}

	/**
	 * Returns the file resolved from the editor input in init.
	 */
	@Override
	public File getFile() {
		return this.file;
	}
}
