/*
 * Editor that streams the new debug logs of one user on a connection into a sortable table. init
 * accepts only an ActionEditorInput carrying a DebugLogStreamingAction and takes that action's
 * connection. createPartControl builds the toolbar and table, starts with the connection's current
 * user, enables tracing with the streaming log levels in a job, and schedules a
 * DebugLogStreamingJob. The job calls setNewLogs and setStatus; both pass their work to
 * Utils.runAsync and skip it once the widgets are disposed. Choosing another user or new levels
 * enables tracing again, and dispose cancels and stops the job.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.DebugLogStreamingAction;
import com.raldefen.realfire.internal.debuglogs.DebugLogStreamingJob;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.RfeEditorPart;
import com.raldefen.realfire.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.realfire.ui.handler.OpenEditorHandler;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Streams one user's new debug logs of a connection: a polling job pushes them here, newest first,
 * while tracing for the user is enabled with the streaming log levels.
 */
public class DebugLogStreamingEditor extends RfeEditorPart {
	public static final String ID = "com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor";

	private SalesforceConnection connection;
	private UserRecord user;
	private DebugLogStreamingJob job;
	private Toolbar toolbar;
	private ToolItem pauseItem;
	private DataTableWidget<DebugLog> table;
	/**
	 * The list behind the table, newest additions first; setLogs refills it and hands it to the
	 * table.
	 */
	private final List<DebugLog> logs = new ArrayList<>();

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any other input type yields a null action, which fails the check below.
		Object action = input instanceof OpenEditorHandler.ActionEditorInput
				? ((OpenEditorHandler.ActionEditorInput) input).getAction() : null;
		if (!(action instanceof DebugLogStreamingAction))
			throw new PartInitException("Log streaming editor expects a DebugLogStreamingAction");
		connection = ((DebugLogStreamingAction) action).getConnection();
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));

		toolbar = new Toolbar(panel);
		toolbar.addButton("Select User", "Select the user whose logs are streamed", this::selectUser);
		toolbar.addTextItem("log_levels.gif", "Log Levels", "Set log levels for streaming", this::selectLogLevels);
		pauseItem = toolbar.addButton("Pause", "Pause or resume checking for logs", this::togglePause);
		// Clear empties only the shown list; the job is not touched, so logs it delivers later
		// still appear.
		toolbar.addButton("Clear", "Clear the streamed logs", () -> setLogs(new ArrayList<>()));
		toolbar.addSeparator();
		toolbar.addStatusLabel();
		toolbar.finish();

		DataTableBuilder<DebugLog> def = new DataTableBuilder<>();
		def.setMultiSelect(false);
		def.setSortable(true);
		def.setName(getClass().getCanonicalName());
		def.setOpenHandler(this::openLogs);
		def.addColumn("Start Time", ColumnType.datetime, 225, DebugLog::getStartTime);
		def.addColumn("User", ColumnType.text, 150, DebugLog::getUserName);
		def.addColumn("Operation", ColumnType.text, 400, DebugLog::getOperation);
		def.addColumn("Status", ColumnType.text, 100, DebugLog::getStatus);
		def.addColumn("Size", ColumnType.text, 100, e -> Dtils.formatBytes(e.getLogLength()));
		def.addColumn("Id", ColumnType.text, 125, DebugLog::getId);
		table = new DataTableWidget<>(panel, def);
		table.setLayoutData(Utils.fillGridData());

		// The user must be set before startTracing and the job are created, since both use it.
		user = connection.getCurrentUser();
		startTracing();
		// The job's last-checked time starts at the moment the controls are built.
		job = new DebugLogStreamingJob(connection, user, this).setLastChecked(ZonedDateTime.now());
		job.schedule();
	}

	private void startTracing() {
		// Copying the field into a local makes the job trace the user chosen when it was created,
		// even if selectUser changes the field before the job runs.
		UserRecord traced = user;
		// The levels are read from preferences on each call, so levels saved by selectLogLevels
		// apply the next time tracing is enabled.
		Utils.createJob("Enabling Tracing...", monitor -> connection.enableTracing(traced, "Streaming",
				Preferences.getStreamingDebugLogLevels(), 1, monitor));
	}

	private void selectUser() {
		List<UserRecord> users = connection.getUserManager().selectUsers("Select User to Stream Debug Logs", true);
		// An empty selection keeps the current user and tracing unchanged.
		if (users.isEmpty())
			return;
		user = users.get(0);
		startTracing();
		job.resetForUser(user);
	}

	private void selectLogLevels() {
		DebugLogLevelsDialog dialog = new DebugLogLevelsDialog(Utils.getModalShell(),
				Preferences.getStreamingDebugLogLevels());
		// JFace's Window.OK is 0, so the levels are saved and tracing is enabled again only when
		// the dialog ends with OK.
		if (Utils.isZero(dialog.open())) {
			Preferences.setStreamingDebugLogLevels(dialog.getLogLevels());
			startTracing();
		}
	}

	private void togglePause() {
		job.setPaused(!job.isPaused());
		// The job's state is read after toggling, so the label names what the next click does:
		// "Resume" while paused.
		pauseItem.setText(job.isPaused() ? "Resume" : "Pause");
		setStatus(job.isPaused() ? "Paused..." : "Waiting for logs...");
	}

	private void openLogs(List<DebugLog> selected) {
		// Each selected log is looked up by id on the connection and opened through
		// DebugLogService, inside a job made by Utils.createJob.
		Utils.createJob("Opening debug logs", monitor -> selected.forEach(log -> DebugLogService.instance
				.openFile(DebugLogService.instance.getLogFileById(connection, log.getId()))));
	}

	private void setLogs(List<DebugLog> items) {
		// Every caller passes a separate list, so clearing logs first does not lose the entries
		// being copied in; the table keeps the same list instance.
		logs.clear();
		logs.addAll(items);
		table.setItems(logs);
		table.refresh();
	}

	/**
	 * Called by the streaming job off the UI thread.
	 */
	public void setNewLogs(List<DebugLog> newLogs) {
		Utils.runAsync(() -> {
			// A queued run may execute after the editor was disposed; this check stops it from
			// touching the table then.
			if (table.isDisposed())
				return;
			// New logs go first and the older ones after: 2 new logs on top of 5 shown give 7 rows
			// with the new two at the top, unless the table is sorted otherwise.
			List<DebugLog> items = new ArrayList<>(newLogs);
			items.addAll(logs);
			setLogs(items);
			// withNano(0) drops fractions of a second, giving for example "3 new log(s) at
			// 14:05:09".
			setStatus(newLogs.size() + " new log(s) at " + ZonedDateTime.now().toLocalTime().withNano(0));
		});
	}

	/**
	 * Called by the streaming job off the UI thread.
	 */
	public void setStatus(String status) {
		Utils.runAsync(() -> {
			if (!toolbar.isDisposed())
				toolbar.setStatus(status);
		});
	}

	@Override
	public void setFocus() {
		table.setFocus();
	}

	@Override
	public void dispose() {
		// job is null if createPartControl never ran, so there is nothing to end then.
		if (job != null) {
			job.cancel();
			job.stop();
		}
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
