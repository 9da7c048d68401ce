/*
 * ActionsManager turns user commands from menus and explorer selections into calls on connections,
 * dialogs, editors, stores and services. Selection handlers usually keep only the element types
 * they handle. They group those elements per SalesforceConnection in a MultiMap and run each
 * group's work inside connection.runWithProgress or UiUtils.runWithProgress with a progress
 * monitor. UI steps that follow such background work go through UiUtils.asyncExec or syncExec. The
 * only shared state is the single INSTANCE and its eventPublisher; everything else lives in the
 * singletons it calls, such as ConnectionService, WorkspaceManager, the stores and ScriptExecutor.
 */
package com.raldefen.realfire.internal.actions;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.about.AboutDialog;
import com.raldefen.realfire.internal.asyncsoql.AsyncSoqlEditDialog;
import com.raldefen.realfire.internal.asyncsoql.AsyncSoqlStore;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoql;
import com.raldefen.realfire.internal.asyncsoql.model.AsyncSoqlEntry;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.compare.CompareEditorInput;
import com.raldefen.realfire.internal.comparepagelayouts.ComparePageLayoutsInput;
import com.raldefen.realfire.internal.compareprosets.ProsetCompareEditorInput;
import com.raldefen.realfire.internal.compareprosets.InitialView;
import com.raldefen.realfire.internal.connection.ConnectionDetailsDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RecordCountJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.DebugLogFilesDialog;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.deployments.ComponentsPickerDialog;
import com.raldefen.realfire.internal.deployments.ComponentsPickerMode;
import com.raldefen.realfire.internal.deployments.DeployFileDialog;
import com.raldefen.realfire.internal.deployments.DeploymentLogDialog;
import com.raldefen.realfire.internal.deployments.DeploymentDetailsInput;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.editor.objecteditor.AddObjectsDialog;
import com.raldefen.realfire.internal.editor.objecteditor.NewFieldDialog;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.favorite.FavoritesDialog;
import com.raldefen.realfire.internal.bulkfields.BulkCloneDialog;
import com.raldefen.realfire.internal.bulkfields.BulkDeleteDialog;
import com.raldefen.realfire.internal.reports.fields.FieldListEditorInput;
import com.raldefen.realfire.internal.hierarchy.HierarchyBrowserInput;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.manageprosets.ViewAccessDialog;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchHelper;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.realfire.internal.metadatacomponents.CompareMetadataInput;
import com.raldefen.realfire.internal.metadatacomponents.MetadataComponentsInput;
import com.raldefen.realfire.internal.metadatadependency.MetadataDependencyEditorInput;
import com.raldefen.realfire.internal.newresource.NewResourceInput;
import com.raldefen.realfire.internal.openresource.OpenResourceDialog;
import com.raldefen.realfire.internal.reports.orglimits.OrgLimitsWidgetModel;
import com.raldefen.realfire.internal.parentchildbrowser.ParentChildBrowserInput;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.recordpreview.PreviewFieldsDialog;
import com.raldefen.realfire.internal.recordpreview.PreviewFieldsManager;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobDialog;
import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobService;
import com.raldefen.realfire.internal.schemadescribe.SchemaDescribeEditorInput;
import com.raldefen.realfire.internal.urls.ManageUrlsDialog;
import com.raldefen.realfire.internal.urls.model.UrlEntry;
import com.raldefen.realfire.internal.variables.VariableManager;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionResolver;
import com.raldefen.realfire.internal.view.explorer.MetadataHandler;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataType;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataStore;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.DialogMode;
import com.raldefen.realfire.ui.compare.RfeResourceCompareInput;
import com.raldefen.realfire.ui.editor.ConnectionTab;
import com.raldefen.realfire.ui.editor.consolesearch.ConsoleSearchEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditor;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorInput;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;
import com.raldefen.realfire.ui.handler.NewApexEditorHandler;
import com.raldefen.realfire.ui.handler.NewCsvFileHandler;
import com.raldefen.realfire.ui.handler.NewQueryEditorHandler;
import com.raldefen.realfire.ui.handler.NewRestExplorerHandler;
import com.raldefen.realfire.ui.handler.OpenDebugLogFromClipboard;
import com.raldefen.realfire.ui.handler.OpenDebugLogsHandler;
import com.raldefen.realfire.ui.handler.OpenDebugLogsWithOptionsHandler;
import com.raldefen.realfire.ui.handler.RfeCommandParams;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.handler.ShowApexEditorHandler;
import com.raldefen.realfire.ui.handler.ShowQueryEditorHandler;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.recordsviewer.RecordsViewerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public methods are entry points reached through INSTANCE, and the private constructor keeps
 * INSTANCE the only instance. Most methods depend only on their arguments and those singletons.
 */
public class ActionsManager {
	/**
	 * Created eagerly when the class loads, so the constructor's lookup of EventService.INSTANCE
	 * runs at that point.
	 */
	public static final ActionsManager INSTANCE = new ActionsManager();

	/**
	 * The logger name is a fixed string rather than one taken from the class, so logging
	 * configuration must use that exact string.
	 */
	static final Logger LOGGER = LoggerFactory.getLogger("com.raldefen.realfire.internal.utils.ActionsManager");

	/**
	 * Holds EventService.INSTANCE. expandMetadataFolders publishes through this field, while other
	 * methods call EventService.INSTANCE directly; both reach the same object.
	 */
	private EventService eventPublisher;

	private ActionsManager() {
		eventPublisher = EventService.INSTANCE;
	}

	/**
	 * Builds one line per selected tree item at level 0, so there is no indentation. It then trims
	 * the whole text so the last newline is dropped. Selecting "Account" and "Contact" copies
	 * "Account\nContact".
	 */
	public void copySelectionText(TreeViewer viewer) {
		Tree tree = viewer.getTree();

		StringBuilder buffer = new StringBuilder();
		String text = appendTreeItemText(buffer, 0, tree.getSelection()).toString();
		UiUtils.copyToClipboard(text.trim());
	}

	/**
	 * Null or empty input returns before anything is written, so the clipboard keeps its previous
	 * contents.
	 */
	public void copyJoinedText(List<String> items, String separator, String prefix, String suffix) {
		if (items == null || items.isEmpty()) {
			return;
		}
		String text = Dtils.join(items, prefix, separator, suffix);
		UiUtils.copyToClipboard(text);
	}

	/**
	 * Each item's text gets 4*level leading spaces (level 2 gives 8) and a newline, unless
	 * Dtils.isNotBlank rejects it. Only the items in the given array are visited, not their
	 * children. A null array returns the buffer unchanged.
	 */
	private StringBuilder appendTreeItemText(StringBuilder buff, int level, TreeItem[] items) {
		if (items == null) {
			return buff;
		}
		for (TreeItem item : items) {
			String text = StringUtils.repeat(" ", 4 * level) + item.getText();
			if (Dtils.isNotBlank(text)) {
				buff.append(text).append("\n");
			}
		}
		return buff;
	}

	/**
	 * The confirmation comes first; declining leaves every editor and file untouched.
	 */
	public void mergeEditorFiles() {
		if (!UiUtils.confirm("Merge Editor Files?",
				"This action will take following steps.\n\n" + "* Close open editors\n"
						+ "* Merge multiple editor files into one file.\n\n"
						+ "Are you sure you want to continue?")) {
			return;
		}
		// Each editor type is handled in turn: its editors are closed first, then its files are
		// merged. The EditorFiles_Updated event is published only after all three types are done,
		// so listeners see the final files.
		mergeEditorFilesOfType("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", ".sfsql",
				"realfire-query1.sfsql");
		mergeEditorFilesOfType("com.raldefen.ui.editor.apexeditor.ApexEditor", ".apex", "realfire-apex1.apex");
		mergeEditorFilesOfType("com.raldefen.realfire.ui.editor.sqleditor.SqlEditor", ".sql",
				"realfire-metadata1.sql");

		EventService.INSTANCE.publish(EventType.EditorFiles_Updated);
	}

	/**
	 * FileUtils.listFiles with TrueFileFilter walks every subdirectory of the files dir and keeps
	 * files ending in editorExt. The contents of each non-blank file are appended after a blank
	 * line. Every matched file is deleted, blank ones included. The trimmed result is written to
	 * editorFileName at the top of the files dir. Files a="x", b="" and c="y" give "x\n\ny". A
	 * file that already has editorFileName's name also matches, so its text is read into the merge
	 * before it is deleted and rewritten. The code does not sort the files, so they merge in the
	 * order listFiles returns them.
	 */
	private void mergeEditorFilesOfType(String editorId, String editorExt, String editorFileName) {
		UiUtils.closeEditors(editorId);

		StringBuilder buff = new StringBuilder();
		Collection<File> files = FileUtils.listFiles(
				new File(WorkspaceManager.instance.getFilesDir()),
				new SuffixFileFilter(editorExt), TrueFileFilter.INSTANCE);

		files.forEach(f -> {
			String str = Dtils.readFile(f);
			if (Dtils.isNotBlank(str)) {
				buff.append("\n\n").append(str);
			}
			f.delete();
		});
		File newFile = new File(WorkspaceManager.instance.getFilesDir(), editorFileName);
		Dtils.writeFile(newFile, buff.toString().trim());
	}

	/**
	 * Each saved script runs as its own ScriptExecutor call, labelled with its name plus " (Saved
	 * script)". Any type whose isApex() is false runs as ScriptType.non_apex. Tooling API use is
	 * switched off on the options object returned by Preferences.getScriptExecutionOptions.
	 */
	public void runSavedScripts(SalesforceConnection connection, List<SavedScript> items) {
		for (SavedScript item : items) {
			ScriptExecutor.instance.executeScripts(
					item.getName() + " (Saved script)",
					connection,
					item.getText(),
					item.getType().isApex() ? item.getType() : ScriptType.non_apex,
					Preferences.getScriptExecutionOptions().setUseToolingApi(false)
					);
		}
	}
	/**
	 * A non-null connection runs every item there. An item whose connection cannot be resolved
	 * gets an error message and is skipped, and the remaining items still run. All items share the
	 * label "Execution History".
	 */
	public void runExecutionHistory(SalesforceConnection connection, List<ExecutionHistoryItem> items) {
		for (ExecutionHistoryItem item : items) {
			// Without a given connection, each item runs on its own recorded connection
			SalesforceConnection itemConnection = Dtils.firstNotNull(connection,
					ConnectionService.INSTANCE.findByName(item.getConnection()));
			if (itemConnection == null) {
				UiUtils.showError("Could not get connection for '" + item.getConnection() + "'");
				continue;
			}
			ScriptExecutor.instance.executeScripts(
					"Execution History",
					itemConnection,
					item.getText(),
					item.getType().isApex() ? item.getType() : ScriptType.non_apex,
					Preferences.getScriptExecutionOptions().setUseToolingApi(false)
					);
		}
	}

	/**
	 * Passing null makes each item run on the connection recorded in its own history entry.
	 */
	public void runExecutionHistoryItems(List<ExecutionHistoryItem> items) {
		runExecutionHistory(null, items);
	}

	/**
	 * Each of these page helpers passes a fixed relative path to openPage; the empty path is used
	 * for the org's home page.
	 */
	public void openHomePage(SalesforceConnection connection) {
		connection.openPage("");
	}

	public void openSetupHomePage(SalesforceConnection connection) {
		connection.openPage("setup/forcecomHomepage.apexp");
	}

	public void openApexDebugPage(SalesforceConnection connection) {
		connection.openPage("_ui/common/apex/debug/ApexCSIPage");
	}

	public void openCustomObjectsPage(SalesforceConnection connection) {
		connection.openPage("p/setup/custent/CustomObjectsPage");
	}

	/**
	 * Paths are built by joining the workspace location and the cache names as plain strings, so
	 * those names must carry any separator they need. The file delete is quiet. The directory
	 * delete runs through Dtils.runQuietly because FileUtils.deleteDirectory throws IOException.
	 */
	public void clearWorkspaceCache() {
		FileUtils.deleteQuietly(new File(UiUtils.getWorkspaceLocation() + WorkspaceManager.instance.getCacheFileName()));
		Dtils.runQuietly(() -> {
			FileUtils.deleteDirectory(
					new File(UiUtils.getWorkspaceLocation() + WorkspaceManager.instance.getCacheDirName()));
		});
	}

	/**
	 * The workspace is reset first, so the list taken afterwards with getSobjectsList(false) is
	 * the one published with SobjectList_Refreshed.
	 */
	public void refreshSobjectList(SalesforceConnection connection) {
		connection.resetWorkspace();
		EventService.INSTANCE.publish(EventType.SobjectList_Refreshed, connection.getSobjectsList(false));
	}

	/**
	 * Cancelling the dialog opens nothing. Without the open-as-one option, each selected file gets
	 * its own debug log editor. With it, all selected files go into one editor input through
	 * Dtils.toFiles.
	 */
	public void openDebugLogFiles(List<File> logs) {
		DebugLogFilesDialog dialog = new DebugLogFilesDialog(UiUtils.getShell(), logs);
		if (!UiUtils.isOk(dialog.open())) {
			return;
		}
		if (!dialog.getOptions().isOpenAsOneLog()) {
			for (String logFile : dialog.getSelectedFiles()) {
				DebugLogService.instance.openEditor(new DebugLogEditorInput(new File(logFile), dialog.getOptions()));
			}
		} else {
			DebugLogService.instance.openEditor(
					new DebugLogEditorInput(Dtils.toFiles(dialog.getSelectedFiles()), dialog.getOptions()));
		}
	}

	/**
	 * connection.groupByKeyPrefix splits the ids into one list per object, and openIdsOfObject
	 * runs one query for each group key. Ids filed under the key "Unknown" are then also listed in
	 * a message.
	 */
	public void openIdsInEditor(SalesforceConnection connection, List<String> ids) {
		MultiMap<String, String> idsMap = connection.groupByKeyPrefix(ids, false);
		for (String object : idsMap.keySet()) {
			openIdsOfObject(connection, object, idsMap.get(object));
		}

		List<String> unknownIds = idsMap.get("Unknown");
		if (Dtils.isNotBlank(unknownIds)) {
			UiUtils.showMessage("Unknown Ids",
					"Following Ids could not opened as we could not identify Object they corresponds to.\n\n"
							+ Dtils.join(unknownIds, "\n"));
		}
	}

	/**
	 * The SELECT is built from the object's details and the given ids, then run with default
	 * options. Null is passed for the title and for the last argument, which runCustomLabelsQuery
	 * fills with a per-connection key.
	 */
	public void openIdsOfObject(SalesforceConnection connection, String object, List<String> ids) {
		String query = ExecutionUtils.buildSelectForIds(connection.getObjectDetails(object), ids);
		ExecutionUtils.runSoqlWithOptions(null, connection, query, new ScriptExecutionOptions(), null);
	}

	public void copyFrontdoorUrl(SalesforceConnection connection) {
		UiUtils.copyToClipboard(connection.buildRetUrl(""));
	}

	/**
	 * A null ids list is what openParentChildBrowserForAll passes to the same editor input.
	 */
	public void openParentChildBrowser(SalesforceConnection connection, List<String> ids) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ParentChildBrowserInput(connection, ids));
	}

	public void openParentChildBrowserForAll(SalesforceConnection connection) {
		openParentChildBrowser(connection, null);
	}

	/**
	 * The job reaches ScheduledJobService only when the dialog closes with OK.
	 */
	public void openScheduledJobs() {
		ScheduledJobDialog dialog = new ScheduledJobDialog(UiUtils.getShell(), null);
		if (!UiUtils.isOk(dialog.open())) {
			return;
		}
		ScheduledJobService.INSTANCE.add(dialog.getJob());
	}

	public void openOpenResource() {
		new OpenResourceDialog(UiUtils.getShell()).open();
	}

	public void openNewResource() {
		openWidgetedInput(new NewResourceInput());
	}

	public void disconnectConnections(List<SalesforceConnection> connections) {
		connections.forEach(c -> c.disconnect());
	}

	public void openObjectEditor(SalesforceConnection connection, String object) {
		openObjectEditorTab(connection, object, null);
	}

	public void openObjectEditors(SalesforceConnection connection, List<String> objects) {
		objects.forEach(o -> openObjectEditor(connection, o));
	}

	/**
	 * Passing a null value opens the tab without a sub-value to select.
	 */
	public void openObjectEditorTab(SalesforceConnection connection, String object, ObjectEditorTab tab) {
		openObjectEditorTabWithValue(connection, object, tab, null);
	}

	/**
	 * An object missing from the connection's summaries stops here with an error, before any API
	 * call. If its details are not fresh, they are loaded inside runWithProgress and the editor is
	 * then opened through UiUtils.asyncExec. Otherwise the cached details are shown directly. Both
	 * paths end in showObjectEditor.
	 */
	public void openObjectEditorTabWithValue(SalesforceConnection connection, String object, ObjectEditorTab tab,
			Object value) {
		if (connection.getSobjectSummary(object) == null) {
			UiUtils.showError("Object [" + object + "] not found in Connection [" + connection.getName() + "]!");
			return;
		}
		if (!connection.isSobjectFresh(object)) {
			connection.runWithProgress("Fetching Object Details...", monitor -> {
				SobjectDetails details = connection.loadObjectDetails(object, false, monitor);
				UiUtils.asyncExec(() -> showObjectEditor(details, tab, value));
			});
		} else {
			showObjectEditor(connection.getObjectDetails(object), tab, value);
		}
	}

	/**
	 * UiUtils.findEditor looks for an open editor matching the new input. If it finds an
	 * ObjectEditor, that editor switches to the requested tab and value and is activated, so no
	 * second editor opens for the same object. Otherwise a new editor is opened with the input.
	 */
	public void showObjectEditor(SobjectDetails sobject, ObjectEditorTab tab, Object value) {
		ObjectEditorInput input = new ObjectEditorInput(sobject);
		input.setSubValue(value);
		input.setTab(tab);
		IEditorReference ref = UiUtils.findEditor(input);
		if (ref != null && ref.getEditor(true) instanceof ObjectEditor) {
			ObjectEditor editor = (ObjectEditor) ref.getEditor(true);
			editor.setTab(tab, value);
			ref.getPage().activate(editor);
		} else {
			UiUtils.openEditor("com.raldefen.ui.editor.objecteditor.ObjectEditor", input);
		}
	}

	public void openConnectionTab(SalesforceConnection c, ConnectionTab tab) {
		openConnectionTabs(Dtils.listOf(c), tab);
	}

	/**
	 * Each connection gets its own OpenConnectionEditor command, with the connection and tab as
	 * parameters. The command is wrapped in runWhenConnected, so when it runs depends on that
	 * call's handling of the connection state.
	 */
	public void openConnectionTabs(List<SalesforceConnection> connections, ConnectionTab tab) {
		connections.forEach(c -> c.runWhenConnected(() -> {
			UiUtils.executeCommandWithParams("com.raldefen.realfire.ui.command.OpenConnectionEditor",
					new RfeCommandParams("connection", c).set("tab", tab));
		}));
	}

	/**
	 * The license check runs before the confirmation prompt. The full count is scheduled only
	 * after the user agrees, because it costs one API call per object.
	 */
	public void countAllRecords(SalesforceConnection connection) {
		LicenseFeatures.INSTANCE.requireLicense();
		if (UiUtils.confirm("Are you sure?",
				"Calculating accurate record counts of all Objects can take a while and would use same number of api calls as number of Objects.\n\nIf you are looking for accurate count of few objects, you can select those objects and refresh accurate record count.\n\nAre you sure you want to continue?")) {
			UiUtils.scheduleJob(new RecordCountJob(connection, true));
		}
	}

	/**
	 * The quick count passes false to RecordCountJob and skips both the license check and the
	 * confirmation.
	 */
	public void countRecordsQuick(SalesforceConnection connection) {
		UiUtils.scheduleJob(new RecordCountJob(connection, false));
	}

	public void refreshObjectsOf(ExplorerObjects explorerObjects) {
		refreshObjectsList(explorerObjects.getConnection());
	}

	/**
	 * Passing true to getSobjectsList inside runWithProgress refreshes the list in the background;
	 * nothing is published here.
	 */
	public void refreshObjectsList(SalesforceConnection connection) {
		connection.runWithProgress("Refreshing Objects List...",
				monitor -> connection.getSobjectsList(true));
	}

	/**
	 * With all set, every child is refreshed. Otherwise only children whose object is not fresh
	 * are refreshed. Every child is cast to ExplorerObject, so the container must hold only
	 * ExplorerObject children.
	 */
	public void refreshObjectDetails(ExplorerObjects explorerObjects, boolean all) {
		SalesforceConnection connection = explorerObjects.getConnection();
		List<ExplorerBase> eoList = all ? explorerObjects.getChildren()
				: explorerObjects.getChildren()
						.stream()
						.filter(
								o -> !connection.isSobjectFresh(((ExplorerObject) o).getSobject().getName()))
						.collect(Collectors.toList());

		// When nothing is stale, an info message replaces the confirmation and no API calls are
		// made.
		if (eoList.isEmpty()) {
			UiUtils.showInfo("No details needs to be retrieved", "All objects details are available!");
			return;
		}
		// The confirmation shows the number of objects, which is also the rough number of API
		// calls that will be made.
		if (!UiUtils.confirm("Refresh " + eoList.size() + " Objects details?",
				"Are you sure you want to refresh Objects details?\n\n"
						+ "This would make around [" + eoList.size()
						+ "] api calls to get Object details. If you are looking to refresh specific object like Account or Contact, "
						+ "then you may want to select that object and refresh its details.")) {
			return;
		}

		// The task total is the list size, and cancellation is checked before each object. When
		// all is false, freshness is checked again in the loop, so an object loaded since the list
		// was built is skipped but still counted as worked. With 3 stale objects and a cancel
		// after the first, one object is loaded and the loop stops.
		connection.runWithProgress("Refreshing Object Details...",
				monitor -> {
					monitor.beginTask("", eoList.size());
					for (ExplorerBase eo : eoList) {
						if (monitor.isCanceled()) {
							break;
						}
						ExplorerObject eo1 = ((ExplorerObject) eo);
						if (all || !connection.isSobjectFresh(eo1.getSobject().getName())) {
							connection.loadObjectDetails(eo1.getSobject().getName(), true, monitor);
						}
						monitor.worked(1);
					}
				});
	}

	/**
	 * A PartInitException is only printed to standard error; the user sees no dialog.
	 */
	public void showFieldDataAnalysis(SobjectBase element) {
		try {
			UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.fielddataanalysis.FieldDataAnalysisView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the permission set comparison with a null second argument, filtered to this object's
	 * name and starting on the fields view.
	 */
	public void compareFieldsOfObject(SobjectBase element) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ProsetCompareEditorInput(element.getConnection(), null)
						.setFilter(element.getName())
						.setState(InitialView.fields));
	}

	public void describeSchema(SalesforceConnection connection) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new SchemaDescribeEditorInput(connection));
	}

	public void comparePageLayouts(SobjectBase element) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new ComparePageLayoutsInput(element.getConnection(), element.getName()));
	}

	/**
	 * Shared helper that opens a WidgetedEditorInput in the widgeted editor. Several actions below
	 * use it instead of passing the editor id themselves.
	 */
	public void openWidgetedInput(WidgetedEditorInput input) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", input);
	}

	/**
	 * Returns true only when the dialog closes with OK and the new field selection has been
	 * stored, so callers know whether to refresh.
	 */
	public boolean manageRecordPreviewFields() {
		PreviewFieldsDialog dialog = new PreviewFieldsDialog(UiUtils.getShell(),
				"Manage Preview Fields", null, PreviewFieldsManager.INSTANCE.getFields());
		if (!UiUtils.isOk(dialog.open())) {
			return false;
		}
		PreviewFieldsManager.INSTANCE.setFields(dialog.getSelectedFields());
		return true;
	}

	/**
	 * Drops elements that are not ExplorerMetadataBase and collects the rest under their
	 * connection. Several elements from the same connection end up in one list.
	 */
	private MultiMap<SalesforceConnection, ExplorerMetadataBase> collectConnectionMetadata(List<Object> elements) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = new MultiMap<>();
		UiUtils.filterByType(elements, ExplorerMetadataBase.class).forEach(em -> emMap.put(em.getConnection(), em));
		return emMap;
	}

	/**
	 * Each file name is resolved to a path through its own connection's explorer. The paths from
	 * all connections are joined with newlines, in the order of the map's keys.
	 */
	public void copyMetadataFileNames(List<Object> elements) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = collectConnectionMetadata(elements);
		List<String> paths = new ArrayList<>();
		for (SalesforceConnection connection : emMap.keySet()) {
			paths.addAll(emMap.get(connection)
					.stream()
					.map(e -> connection.getExplorer().resolveMetadataPath(e.getFileName()))
					.collect(Collectors.toList()));
		}
		UiUtils.copyToClipboard(Dtils.join(paths, "\n"));
	}

	/**
	 * One background task runs per connection. ExplorerMetadata elements and foldered
	 * ExplorerMetadataType elements refresh themselves with the forceRefresh flag. Every other
	 * element only adds its metadata list requests to a shared batch.
	 */
	public void refreshMetadataList(List<Object> elements, boolean forceRefresh) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = groupByConnection(
				UiUtils.filterByType(elements, ExplorerMetadataBase.class));
		for (SalesforceConnection connection : emMap.keySet()) {
			connection.runWithProgress("Refreshing Metadata List...",
					monitor -> {
						boolean found = false;
						List emMetadataListReqs = new ArrayList<>();
						for (ExplorerMetadataBase emb : emMap.get(connection)) {
							if (emb instanceof ExplorerMetadata) {
								found = true;
								emb.setForceRefresh(forceRefresh);
								emb.refreshDetails(monitor);
							} else if (emb instanceof ExplorerMetadataType
									&& ((ExplorerMetadataType) emb).getType().isFolderedType()) {
								emb.setForceRefresh(forceRefresh);
								emb.refreshDetails(monitor);
							} else {
								List metadataListReqs = emb.getMetadataListReqs();
								if (metadataListReqs != null) {
									emMetadataListReqs.addAll(metadataListReqs);
								}
							}
						}
						// The batch goes out as one refreshMetadataList call, and only when it is
						// non-empty and the group held no ExplorerMetadata element. Selecting two
						// plain types sends one combined call. Adding an ExplorerMetadata element
						// to the same selection drops the batch for that connection.
						if (!emMetadataListReqs.isEmpty() && !found) {
							connection.getExplorer().refreshMetadataList(emMetadataListReqs, monitor);
						}
					});
		}
	}

	/**
	 * An empty selection returns before any grouping. Otherwise each connection gets one
	 * background task that fetches the flattened file names of its elements.
	 */
	public void refreshMetadataFiles(List<Object> elements, boolean forceRefresh) {
		if (elements.isEmpty()) {
			return;
		}
		MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = 
				groupByConnection(UiUtils.filterByType(elements, ExplorerMetadataBase.class));
		for (SalesforceConnection connection : emMap.keySet()) {
			connection.runWithProgress("Refreshing Metadata Files...",
					monitor -> fetchMetadataFiles(connection, 
							collectMetadataFileNames(emMap.get(connection)), forceRefresh, monitor));
		}
	}

	/**
	 * Flattens each element into file names through addMetadataFileNames, keeping the order of the
	 * elements.
	 */
	private List<String> collectMetadataFileNames(List<ExplorerMetadataBase> embs) {
		List<String> fileNames = new ArrayList<>();
		for (ExplorerMetadataBase emb : embs) {
			addMetadataFileNames(fileNames, emb);
		}
		return fileNames;
	}

	/**
	 * Containers are walked recursively, and only ExplorerMetadataFile leaves add names. A
	 * container holding "classes/A.cls" and a sub-container with "classes/B.cls" yields both
	 * names. A non-container element adds its own file name. Children that are neither kind are
	 * skipped. The same list that was passed in is returned.
	 */
	private List<String> addMetadataFileNames(List<String> fileNames, ExplorerMetadataBase emb) {
		if (emb instanceof ExplorerMetadataContainer) {
			for (ExplorerBase e : emb.getChildren()) {
				if (e instanceof ExplorerMetadataContainer) {
					addMetadataFileNames(fileNames, ((ExplorerMetadataBase) e));
				} else if (e instanceof ExplorerMetadataFile) {
					fileNames.add(((ExplorerMetadataFile) e).getFileName());
				}
			}
		} else {
			fileNames.add(emb.getFileName());
		}
		return fileNames;
	}

	/**
	 * All connections are handled in one progress task. The counter is an AtomicInteger because
	 * the lambdas that read it later need an effectively final holder. Fetching 3 files from one
	 * connection and 2 from another reports "5 missing files fetched"; a total of 0 reports that
	 * nothing was missing.
	 */
	public void fetchMissingMetadataFiles(List<ExplorerMetadataBase> elements) {
		if (elements.isEmpty()) {
			return;
		}
		UiUtils.runWithProgress("Fetching Missing Metadata Files...",
				monitor -> {
					AtomicInteger filesCountFetched = new AtomicInteger();
					MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = groupByConnection(elements);
					for (SalesforceConnection connection : emMap.keySet()) {
						ReadMetadataFilesResult readMetadataFilesResult = connection.getExplorer()
								.readMetadataFiles(collectMetadataFileNames(emMap.get(connection)), monitor);
						// The count covers only files returned by readMetadataFiles. Errors are
						// reported per connection and do not add to it.
						filesCountFetched.addAndGet(readMetadataFilesResult.getFiles().size());
						if (!readMetadataFilesResult.getErrors().isEmpty()) {
							UiUtils.showMessage("Errors Refreshing Content",
									"There were some errors while Fetching Missing Files from Connection [" + connection
											.getName() + "].\n\n"
											+ readMetadataFilesResult.getErrors()
													.stream()
													.map(e -> e.getMessage())
													.collect(Collectors.joining("\n")));
						}
					}
					if (filesCountFetched.get() == 0) {
						UiUtils.asyncExec(() -> UiUtils.showInfo("No File Details Missing",
								"Metadata details of selected components are already downloaded"));
					} else {
						UiUtils.asyncExec(() -> UiUtils.showInfo(filesCountFetched.get() + " missing files fetched",
								filesCountFetched.get() + " files have been fetched"));
					}
				});
	}

	public void unsupportedMetadataOperation(List<ExplorerMetadataContainer> elements) {
		throw new UnsupportedOperationException("Not implemented yet!");
	}

	/**
	 * The steps must run in this order. Local copies are first fetched without force, so the
	 * workspace resources resolved next exist. The compare input is then checked, given the
	 * selection through syncExec, and initialized. The editor opens through asyncExec last. A
	 * failed check or setSelection throws BusinessException inside the progress task, and no
	 * editor opens.
	 */
	public void compareMetadataFiles(List<ExplorerMetadataFile> elements) {
		UiUtils.runWithProgress("Comparing Metadata files " + elements, monitor -> {
			MultiMap<SalesforceConnection, ExplorerMetadataFile> emMap = groupFilesByConnection(elements);
			for (SalesforceConnection connection : emMap.keySet()) {
				fetchMetadataFiles(connection, Dtils.mapValues(emMap.get(connection),
						ExplorerMetadataFile::getFileName), false, monitor);
			}
			CompareConfiguration cc = new CompareConfiguration();
			// Sets the compare framework's confirm-save property to false on this configuration.
			cc.setProperty("org.eclipse.compare.internal.CONFIRM_SAVE_PROPERTY", Boolean.FALSE);
			RfeResourceCompareInput input = new RfeResourceCompareInput(cc);
			List<?> files = elements.stream()
					.map(f -> ProjectService.instance.getMetadataResource(f.getConnection(), f.getFileName()))
					.collect(Collectors.toList());
			StructuredSelection selection = new StructuredSelection(files);
	
			if (!input.isEnabled(selection)) {
				throw new BusinessException("Cannot compare Metadata files " + files);
			}
			if (!UiUtils.syncExec(() -> input.setSelection(selection, UiUtils.getShell(), true))) {
				throw new BusinessException("Cannot compare Metadata files " + files);
			}
	
			input.initializeCompareConfiguration();
			UiUtils.asyncExec(() -> CompareUI.openCompareEditorOnPage(input, UiUtils.getActivePage()));
		});
	}

	/**
	 * Connects first so the lookup can find the same-named file in the target connection. Files
	 * with no match get a warning and are left out. Each matched pair then opens its own compare
	 * through compareMetadataFiles. All warnings appear before any compare starts, because the
	 * pairs are collected first.
	 */
	public void compareMetadataFilePairs(List<ExplorerMetadataFile> elements, SalesforceConnection connection) {
		connection.connectIfNeeded();
		List<Pair<ExplorerMetadataFile, ExplorerMetadataFile>> pairs = new ArrayList<>();
		for (ExplorerMetadataFile emf : elements) {
			ExplorerMetadataFile emf1 = ((ExplorerMetadataFile) ExplorerConnectionResolver.INSTANCE.findByFileName(connection,
					emf.getFileName()));
			if (emf1 != null) {
				pairs.add(new Pair<ExplorerMetadataFile, ExplorerMetadataFile>(emf, emf1));
			} else {
				UiUtils.showWarning(
						"Metadata file [" + emf.getFileName() + "] not found in [" + connection.getName() + "]");
			}
		}
		for (Pair<ExplorerMetadataFile, ExplorerMetadataFile> p : pairs) {
			compareMetadataFiles(Dtils.listOf(p.getLeft(), p.getRight()));
		}
	}

	/**
	 * Folder elements are expanded in the explorer through an Explorer_Expand event. The other
	 * elements' file names are opened per connection. A group made only of folders still calls
	 * fetchAndOpenMetadataFiles, with an empty list, which then only connects.
	 */
	public void expandMetadataFolders(List<Object> elements) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> ems = groupByConnection(
				UiUtils.filterByType(elements, ExplorerMetadataBase.class));
		for (SalesforceConnection c : ems.getMap().keySet()) {
			List<String> fileNames = new ArrayList<>();
			for (ExplorerMetadataBase em : ems.get(c)) {
				if (em.isFolder()) {
					eventPublisher.publish(EventType.Explorer_Expand, em);
				} else {
					fileNames.add(em.getFileName());
				}
			}
			fetchAndOpenMetadataFiles(c, fileNames, false, false);
		}
	}

	/**
	 * Same grouping as collectConnectionMetadata, for a list that is already typed and so needs no
	 * filtering.
	 */
	private MultiMap<SalesforceConnection, ExplorerMetadataBase> 
			groupByConnection(List<ExplorerMetadataBase> metadataBases) {
		MultiMap<SalesforceConnection, ExplorerMetadataBase> emMap = 
				new MultiMap<>();
		metadataBases.forEach(em -> emMap.put(em.getConnection(), em));
		return emMap;
	}

	private MultiMap<SalesforceConnection, ExplorerMetadataFile> 
			groupFilesByConnection(List<ExplorerMetadataFile> metadataFiles) {
		MultiMap<SalesforceConnection, ExplorerMetadataFile> emMap = 
				new MultiMap<>();
		metadataFiles.forEach(em -> emMap.put(em.getConnection(), em));
		return emMap;
	}

	public void openMetadataFiles(SalesforceConnection connection, List<String> fileNames) {
		fetchAndOpenMetadataFiles(connection, fileNames, false, false);
	}


	/**
	 * Every requested name is added to RecentMetadataStore before its file is checked. A file
	 * already on disk opens at once: a directory in showFolder, otherwise openExternal when
	 * openInEclipse is true or openFile when it is false. Missing names are gathered and fetched
	 * together in one background task.
	 */
	public void fetchAndOpenMetadataFiles(SalesforceConnection connection, List<String> fileNames, boolean forceRefresh, boolean openInEclipse) {
		connection.connectIfNeeded();
		List<String> filesToBeFetched = new ArrayList<>();
		MetadataHandler em = connection.getExplorer();
		for (String fileName : fileNames) {
			RecentMetadataStore.INSTANCE.add(connection.getId(), fileName);
			String filePath = em.getMetadataDir() + "/" + fileName;
			if (em.fileExists(fileName)) {
				if (Dtils.isValidDir(filePath)) {
					UiUtils.showFolder(filePath);
				} else if (openInEclipse) {
					UiUtils.openExternal(filePath);
				} else {
					UiUtils.openFile(filePath, false);
				}
			} else {
				filesToBeFetched.add(fileName);
			}
		}
		if (!filesToBeFetched.isEmpty()) {
			connection.runWithProgress("Fetching " + filesToBeFetched.size() + " Files from Server...",
					monitor -> {
						// Only names returned by readMetadataFilesIfNeeded that now exist on disk
						// are opened. A ".pdf" file, matched ignoring case, always goes to
						// openExternalFile, so "documents/X.pdf" opens externally even when
						// openInEclipse is false. Other files follow the same directory or file
						// split as above.
						for (String fileName : 
								em.readMetadataFilesIfNeeded(filesToBeFetched, forceRefresh, monitor).getFiles()) {
							File file = new File(em.getMetadataDir() + "/" + fileName);
							if (file.exists()) {
								if (!openInEclipse && !file.getName().toLowerCase().endsWith(".pdf")) {
									if (Dtils.isValidDir(file.getPath())) {
										UiUtils.openFolder(file);
									} else {
										UiUtils.openFile(file.getPath(), false);
									}
								} else {
									UiUtils.openExternalFile(file);
								}
							}
						}
					});
		}
	}

	/**
	 * Runs synchronously under the caller's monitor and opens nothing. With forceRefresh, every
	 * name is fetched again; otherwise only names with no local file are fetched. When nothing
	 * needs fetching, no task is started on the monitor.
	 */
	public void fetchMetadataFiles(SalesforceConnection connection, List<String> fileNames, boolean forceRefresh,
			IProgressMonitor monitor) {
		connection.connectIfNeeded();
		List<String> filesToBeFetched = new ArrayList<>();
		MetadataHandler em = connection.getExplorer();
		for (String fileName : fileNames) {
			if (forceRefresh || !em.fileExists(fileName)) {
				filesToBeFetched.add(fileName);
			}
		}
		if (!filesToBeFetched.isEmpty()) {
			monitor.beginTask("Fetching " + filesToBeFetched.size() + " Files from Server...", IProgressMonitor.UNKNOWN);
			em.readMetadataFilesIfNeeded(filesToBeFetched, forceRefresh, monitor);
		}

	}

	/**
	 * Non-metadata elements and null file names are dropped before the names are joined with
	 * newlines.
	 */
	public void copyMetadataNames(List<Object> elements) {
		UiUtils.copyToClipboard(elements.stream()
				.filter(ExplorerMetadataBase.class::isInstance)
				.map(ExplorerMetadataBase.class::cast)
				.map(ep -> ep.getFileName())
				.filter(Objects::nonNull)
				.collect(Collectors.joining("\n")));
	}

	/**
	 * Unlike copyMetadataNames, this applies no null filter to the workspace paths before joining
	 * them.
	 */
	public void copyMetadataWorkspacePaths(List<Object> elements) {
		UiUtils.copyToClipboard(elements.stream()
				.filter(ExplorerMetadataBase.class::isInstance)
				.map(ExplorerMetadataBase.class::cast)
				.map(ep -> ep.getWorkspaceFile())
				.collect(Collectors.joining("\n")));
	}

	/**
	 * Checks run in order and the first match wins, so the specific explorer types must stay ahead
	 * of the general ExplorerMetadataBase fallback. Field nodes open their object's editor on the
	 * matching tab, and ExplorerField also passes the field to select. Parent and child field
	 * nodes open the related object's editor. Fallback metadata elements are gathered and handled
	 * together in one expandMetadataFolders call after the loop. Elements of any other type are
	 * ignored.
	 */
	public void openExplorerSelection(List<Object> elements) {
		List<Object> embChildren = new ArrayList<>();
		for (Object element : elements) {
			if (element instanceof SalesforceConnection) {
				openConnectionTab((SalesforceConnection) element, ConnectionTab.objects);
			} else if (element instanceof ExplorerConnection) {
				openConnectionTab(((ExplorerConnection) element).getConnection(), ConnectionTab.objects);
			} else if (element instanceof ExplorerFavorites) {
				openConnectionTab((((ExplorerBase) element).getConnection()), ConnectionTab.favorites);
			} else if (element instanceof ExplorerObjects) {
				openConnectionTab((((ExplorerBase) element).getConnection()), ConnectionTab.objects);
			} else if (element instanceof ExplorerObject) {
				openObjectEditor(((ExplorerBase) element).getConnection(),
						((ExplorerObject) element).getSobject().getName());
			} else if (element instanceof ExplorerFields) {
				openObjectEditorTab(((ExplorerBase) element).getConnection(),
						((ExplorerFields) element).getObject().getSobjectName(), ObjectEditorTab.fields);
			} else if (element instanceof ExplorerField) {
				openObjectEditorTabWithValue(((ExplorerBase) element).getConnection(),
						((ExplorerField) element).getField().getSobject(), ObjectEditorTab.fields,
						((ExplorerField) element).getField());
			} else if (element instanceof ExplorerParentFields) {
				openObjectEditorTab(((ExplorerBase) element).getConnection(),
						((ExplorerParentFields) element).getObject().getSobjectName(), ObjectEditorTab.parent_fields);
			} else if (element instanceof ExplorerChildFields) {
				openObjectEditorTab(((ExplorerBase) element).getConnection(),
						((ExplorerChildFields) element).getObject().getSobjectName(), ObjectEditorTab.child_fields);
			} else if (element instanceof ExplorerParentField) {
				openObjectEditor(((ExplorerBase) element).getConnection(),
						((ExplorerParentField) element).getParentField().getObjectName());
			} else if (element instanceof ExplorerChildField) {
				openObjectEditor(((ExplorerBase) element).getConnection(),
						((ExplorerChildField) element).getChildField().getChildSObject());
			} else if (element instanceof SobjectSummary) {
				SobjectSummary sobj = (SobjectSummary) element;
				openObjectEditor(sobj.getConnection(), sobj.getName());
			} else if (element instanceof ExplorerMetadata) {
				openMetadataComponents((((ExplorerMetadata) element).getConnection()));
			} else if (element instanceof ExplorerMetadataBase) {
				embChildren.add(element);
			}
		}
		if (!embChildren.isEmpty()) {
			expandMetadataFolders(embChildren);
		}
	}

	/**
	 * ExplorerObject is checked before SobjectBase, and the object names are grouped per
	 * connection. Each connection then gets one refreshObjects call covering all of its names.
	 */
	public void refreshObjectsSelection(List<Object> elements) {
		MultiMap<SalesforceConnection, String> objectsMap = new MultiMap<>();
		for (Object element : elements) {
			if (element instanceof ExplorerObject) {
				ExplorerObject object = (ExplorerObject) element;
				objectsMap.put(object.getConnection(), object.getSobject().getName());
			} else if (element instanceof SobjectBase) {
				SobjectBase object = (SobjectBase) element;
				objectsMap.put(object.getConnection(), object.getName());
			}
		}
		for (SalesforceConnection connection : objectsMap.keySet()) {
			refreshObjects(connection, objectsMap.get(connection));
		}
	}

	/**
	 * A null connection or an empty list returns without starting a task. Inside the task, each
	 * name is shown as the subtask and described again with describeObjectInternal(o, true,
	 * false). Cancelling ends the task, leaving the remaining names untouched.
	 */
	public void refreshObjects(SalesforceConnection connection, List<String> objectNames) {
		if (connection == null || objectNames.isEmpty()) {
			return;
		}
		connection.runWithProgress("Refrshing " + objectNames.size() + " Objects...",
				monitor -> {
					monitor.beginTask("Processing", objectNames.size());
					for (String o : objectNames) {
						monitor.subTask(o);
						if (monitor.isCanceled()) {
							return;
						}
						connection.describeObjectInternal(o, true, false);
						monitor.worked(1);
					}
				});
	}

	/**
	 * A blank or null pageId falls back to the product's main preference page id.
	 */
	public void openPreferences(String pageId) {
		PreferencesUtil.createPreferenceDialogOn(UiUtils.getShell(),
				Dtils.firstNotBlank(pageId, "com.raldefen.ui.preferences.Realfire"), null, null).open();
	}

	/**
	 * Casting null to RfeExecutionEvent picks the handler's execute overload that takes that type,
	 * so these handlers run with no event.
	 */
	public void openDebugLogs() {
		new OpenDebugLogsHandler().execute((RfeExecutionEvent) null);
	}

	public void openDebugLogsWithOptions() {
		new OpenDebugLogsWithOptionsHandler().execute((RfeExecutionEvent) null);
	}

	public void openDebugLogFromClipboard() {
		new OpenDebugLogFromClipboard().execute((RfeExecutionEvent) null);
	}

	public void newQueryEditor(SalesforceConnection connection) {
		// The editor-creating handlers run inside UiUtils.runChecked, while the show handlers
		// below call execute directly.
		UiUtils.runChecked(() -> new NewQueryEditorHandler(connection, true).execute((RfeExecutionEvent) null));
	}

	public void newApexEditor(SalesforceConnection connection) {
		UiUtils.runChecked(() -> new NewApexEditorHandler(connection, true).execute((RfeExecutionEvent) null));
	}

	public void newRestExplorer(SalesforceConnection connection) {
		UiUtils.runChecked(() -> new NewRestExplorerHandler(connection).execute((RfeExecutionEvent) null));
	}

	public void newCsvFile() {
		UiUtils.runChecked(() -> new NewCsvFileHandler().execute(null));
	}

	public void showQueryEditor() {
		new ShowQueryEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void showApexEditor() {
		new ShowApexEditorHandler().execute((RfeExecutionEvent) null);
	}

	public void newRestExplorerDefault() {
		new NewRestExplorerHandler().execute((RfeExecutionEvent) null);
	}

	public void searchMetadataDefault() {
		searchMetadataSelection(null);
	}

	/**
	 * Runs a search right away under the given monitor, with no dialog, for a single connection.
	 * File names are deduplicated ignoring case before the search.
	 */
	public void searchMetadataFiles(SalesforceConnection connection, List<String> fileNames, String searchText,
			IProgressMonitor monitor) {
		MetadataSearchRequest request = new MetadataSearchRequest();
		request.setConnections(Dtils.listOf(connection.getName()));
		request.setFileNames(Dtils.dedupeIgnoreCase(fileNames));
		request.setSearchText(searchText);

		MetadataSearchHelper.INSTANCE.search(request, monitor);
	}

	/**
	 * A null or empty selection skips building a request, so the dialog opens with the previous
	 * last request. A file element "classes/Foo.cls" adds folder "classes" and file name
	 * "Foo.cls", while a container adds its own file name as a folder. An element's connection is
	 * recorded before the blank-file-name check, so a metadata element with no file name still
	 * adds its connection.
	 */
	public void searchMetadataSelection(List<Object> elements) {
		if (Dtils.isNotBlank(elements)) {
			List<String> connections = new ArrayList<>();
			List<String> folders = new ArrayList<>();
			List<String> fileNames = new ArrayList<>();
			for (Object element : elements) {
				if (element instanceof SalesforceConnection) {
					connections.add(((SalesforceConnection) element).getName());
				}
				if (element instanceof ExplorerBase) {
					connections.add(((ExplorerBase) element).getConnection().getName());
				}
				if (element instanceof ExplorerMetadataBase) {
					if (Dtils.isBlank(((ExplorerMetadataBase) element).getFileName())) {
						continue;
					}
					if (element instanceof ExplorerMetadataContainer) {
						folders.add(((ExplorerMetadataContainer) element).getFileName());
					} else if (element instanceof ExplorerMetadataFile) {
						File file = new File(((ExplorerMetadataBase) element).getFileName());
						folders.add(file.getParent());
						fileNames.add(file.getName());
					}
				}
			}
			MetadataSearchRequest request = new MetadataSearchRequest();
			// Connections and folders are deduplicated and sorted ignoring case; file names are
			// only deduplicated.
			request.setConnections(Dtils.dedupeAndSortIgnoreCase(connections));
			request.setFolders(Dtils.dedupeAndSortIgnoreCase(folders));
			request.setFileNames(Dtils.dedupeIgnoreCase(fileNames));

			// The request is stored as the last request rather than run, so the search dialog
			// opened below starts from it.
			MetadataSearchHelper.INSTANCE.setLastRequest(request);
		}
		NewSearchUI.openSearchDialog(
				UiUtils.getActiveWindow(),
				"com.raldefen.realfire.ui.search.MetadataSearch");
	}

	/**
	 * A file element counts as itself, and a container adds all of its getChildrenDeep descendants
	 * cast to ExplorerMetadataBase. Blank and repeated file names are dropped. Each remaining name
	 * is turned into a metadata type and full name, and a name giving null for either is left out.
	 * The type-to-names map is rendered by MetadataPackage, and the XML goes to the clipboard. A
	 * selection with no metadata elements copies nothing.
	 */
	public void generatePackageXml(List<Object> selections) {
		List<ExplorerMetadataBase> metadataBases = UiUtils.filterByType(selections, ExplorerMetadataBase.class);
		if (metadataBases.isEmpty()) {
			return;
		}

		List<ExplorerMetadataBase> countRequired = new ArrayList<>();
		for (ExplorerMetadataBase metadataBase : metadataBases) {
			if (metadataBase instanceof ExplorerMetadataFile) {
				countRequired.add(metadataBase);
			} else if (metadataBase instanceof ExplorerMetadataContainer) {
				countRequired.addAll(Dtils.mapValues(
						((ExplorerMetadataContainer) metadataBase).getChildrenDeep(),
						e -> (ExplorerMetadataBase) e));
			}
		}
		MultiMap<MetadataType, String> allNameMap = new MultiMap<>();
		countRequired.stream()
				.filter(e -> Dtils.isNotBlank(e.getFileName()))
				.map(e -> e.getFileName())
				.distinct()
				.forEach(f -> {
					MetadataType type = MetadataUtils.getMetadataTypeFromFile(f);
					String name = MetadataUtils.getFullNameFromFile(f);
					if (type != null && name != null) {
						allNameMap.put(type, name);
					}
				});
		MetadataPackage pkg = new MetadataPackage();
		pkg.add(allNameMap.getMap());
		String xml = pkg.createPackageXml();
		UiUtils.copyToClipboard(xml);
	}

	/**
	 * Runs the show-in-system-explorer command once per path, with the path as the command
	 * parameter.
	 */
	public void showInSystemExplorer(List<String> files) {
		for (String file : files) {
			UiUtils.executeCommandWithParameter(
					"com.raldefen.realfire.core.showInSystemExplorer",
					"org.eclipse.ui.ide.showInSystemExplorer.path",
					file);
		}
	}

	public void openInExternalEditor(List<String> files) {
		for (String file : files) {
			UiUtils.openExternal(file);
		}
	}

	/**
	 * Duplicate workspace paths are removed, so a file selected through several nodes is shown
	 * once.
	 */
	public void showFilesInSystemExplorer(List<ExplorerMetadataFile> selections) {
		showInSystemExplorer(selections.stream().map(f -> f.getWorkspaceFile())
				.distinct()
				.collect(Collectors.toList()));
	}

	public void openFilesInExternalEditor(List<ExplorerMetadataFile> selections) {
		openInExternalEditor(selections.stream().map(f -> f.getWorkspaceFile())
				.distinct()
				.collect(Collectors.toList()));
	}

	/**
	 * Only the file names of the selected files are used, so the same-named files of the given
	 * connection are opened, fetching them if needed.
	 */
	public void openMetadataFilesIn(List<ExplorerMetadataFile> selections, SalesforceConnection connection) {
		openMetadataFiles(connection, selections.stream().map(f -> f.getFileName()).collect(Collectors.toList()));
	}

	public void reconnectAll(List<SalesforceConnection> list) {
		list.forEach(c -> c.reconnect());
	}

	public void enableReadonly(List<SalesforceConnection> list) {
		list.forEach(c -> ConnectionService.INSTANCE.markReadonly(c));
	}

	public void disableReadonly(List<SalesforceConnection> list) {
		list.forEach(c -> ConnectionService.INSTANCE.clearReadonly(c));
	}

	public void openMetadataComponents(SalesforceConnection connection) {
		openWidgetedInput(new MetadataComponentsInput(connection));
	}

	public void openNewPackageXml() {
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.NewPackageXml");
	}

	public void copySessionId(SalesforceConnection connection) {
		UiUtils.copyToClipboard(connection.getActiveSession().getSessionId());
	}

	public void openOrgLimits(SalesforceConnection connection) {
		openWidgetedInput(new OrgLimitsWidgetModel(Dtils.listOf(connection), false));
	}

	/**
	 * Each call asks for a new secondary id, so every call opens a separate records viewer rather
	 * than reusing one. PartInitException is rethrown unchecked.
	 */
	public void showRecordsViewer(SalesforceConnection connection, String objectName) {
		try {
			RecordsViewerView view = (RecordsViewerView) 
					UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.recordpreview.RecordsViewerView", 
							RecordsViewerView.getNewSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
			view.setInput(connection, objectName);
		} catch (PartInitException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The clipboard text is passed on as the object name; blank text stops here with an error.
	 */
	public void showRecordsFromClipboard(SalesforceConnection connection) {
		String clipboard = UiUtils.getClipboardText();
		if (Dtils.isBlank(clipboard)) {
			UiUtils.showError("Clipboard is empty!");
			return;
		}
		showRecordsViewer(connection, clipboard);
	}
	public void openConnectionDetails(SalesforceConnection connection) {
		new ConnectionDetailsDialog(UiUtils.getShell(), connection, false).open();
	}

	public void openPackageXmls() {
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.OpenPackageXmls");
	}

	public void showMetadataDbEditor() {
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.ShowMetadataDbEditor");
	}

	public void openFormulaPlayground() {
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.OpenFormulaPlayground");
	}

	public void generateUploadManifest() {
		UiUtils.executeCommand("com.raldefen.realfire.ui.command.GenerateFileUploadManifestFile");
	}

	public void openDeploymentFile(File file) {
		new DeployFileDialog(UiUtils.getShell(), null, file).open();
	}

	public void openDeploymentLog(File file) {
		new DeploymentLogDialog(UiUtils.getShell(), null, file).open();
	}

	/**
	 * Any string starting with "http", https included, opens as a URL. Anything else is opened as
	 * an external path.
	 */
	public void openUrlOrPath(String url) {
		if (url.startsWith("http")) {
			UiUtils.openUrl(url);
		} else {
			UiUtils.openExternal(url);
		}
	}

	public void openDeploymentRun(SalesforceConnection connection, DeploymentRun run) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", 
				new DeploymentDetailsInput(connection, run));
	}

	/**
	 * Either connection may be null; only the non-null ones are connected before the compare
	 * editor opens.
	 */
	public void compareMetadataConnections(SalesforceConnection connection1, SalesforceConnection connection2) {
		if (connection1 != null) {
			connection1.connectIfNeeded();
		}
		if (connection2 != null) {
			connection2.connectIfNeeded();
		}
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", 
				new CompareMetadataInput(connection1, connection2));
	}

	public void openUserPage(SalesforceConnection connection) {
		connection.openPage(connection.getActiveSession().getUserId() + "?noredirect=1&isUserEntityOverride=1");
	}

	public void openAbout() {
		new AboutDialog(UiUtils.getShell()).open();
	}

	public void copyServerUrl(SalesforceConnection connection) {
		UiUtils.copyToClipboard(connection.getActiveSession().getServerUrl());
	}

	public void addObject(SalesforceConnection connection) {
		new AddObjectsDialog(UiUtils.getShell(), connection, null, DialogMode.add).open();
	}

	public void addFields(SalesforceConnection connection, String object) {
		new NewFieldDialog(UiUtils.getShell(), connection, object, DialogMode.add).open();
	}

	public void bulkCloneFields(SalesforceConnection connection, String object, List<SobjectField> fields) {
		new BulkCloneDialog(UiUtils.getShell(), connection, object, fields).open();
	}

	public void bulkDeleteFields(SalesforceConnection connection, String object, List<SobjectField> fields) {
		new BulkDeleteDialog(UiUtils.getShell(), connection, object, fields).open();
	}

	public void openHierarchyBrowser(SalesforceConnection connection1, SalesforceConnection connection2) {
		openWidgetedInput(new HierarchyBrowserInput(null, connection1, connection2, null));
	}

	/**
	 * Both connections run the same query, filtered by connection1's namespace only. A blank
	 * namespace filters on "NamespacePrefix = null", and namespace "abc" gives "where
	 * Namespaceprefix = 'abc'".
	 */
	public void compareCustomLabels(SalesforceConnection connection1, SalesforceConnection connection2) {
		String query = "select Name, MasterLabel, Value, Category, Language, ManageableState, NamespacePrefix, Id, IsProtected, LastModifiedBy.Name, LastModifiedDate from ExternalString";
		if (Dtils.isBlank(connection1.getOrgNamespace())) {
			query += " where NamespacePrefix = null";
		} else {
			query += " where Namespaceprefix = '" + connection1.getOrgNamespace() + "'";
		}
		openWidgetedInput(
				new CompareEditorInput("Compare Custom Labels",
						connection1, connection2, query));
	}

	/**
	 * Same namespace filter as the compare, ordered by Name. The run is titled "Custom Labels" and
	 * carries the key connection id plus "-customlabels".
	 */
	public void runCustomLabelsQuery(SalesforceConnection connection) {
		String query = "select MasterLabel, Name, Value, Category, Language, ManageableState, NamespacePrefix, Id, IsProtected, LastModifiedBy.Name, LastModifiedDate from ExternalString";
		if (Dtils.isBlank(connection.getOrgNamespace())) {
			query += " where NamespacePrefix = null";
		} else {
			query += " where Namespaceprefix = '" + connection.getOrgNamespace() + "'";
		}
		ExecutionUtils.runSoqlWithOptions("Custom Labels", connection, query + " order by Name",
				new ScriptExecutionOptions(), connection.getId() + "-customlabels");
	}

	/**
	 * The delay is minutes*60*1000 milliseconds in int arithmetic, so 15 minutes gives 900000.
	 * Values above 35791 minutes do not fit in an int.
	 */
	public void enableReadonlyLater(List<SalesforceConnection> connections, int minutes) {
		// Read-only mode is disabled, through ConnectionService.clearReadonly, for every given
		// connection before any job is scheduled. Each connection then gets one delayed
		// EnableReadonlyJob.
		disableReadonly(connections);
		for (SalesforceConnection connection : connections) {
			// Replace any job already scheduled for this connection
			if (connection.getJob() != null) {
				connection.getJob().cancel();
			}
			// The job is stored on the connection so that a later call can find and cancel it.
			Job job = new EnableReadonlyJob(this, "[" + connection.getName() + "] Enable Readonly Job", connection);
			connection.setJob(job);
			job.schedule(minutes * 60 * 1000);
		}
	}

	public void openConsoleSearch(IConsole console) {
		UiUtils.openEditor("com.raldefen.ui.editor.consolesearch.ConsoleSearchEditor",
				new ConsoleSearchEditorInput(console));
	}

	/**
	 * Declining the confirmation returns before any background work starts.
	 */
	public void deleteAllDebugLogs(SalesforceConnection connection) {
		if (!UiUtils.confirm("Delete ALL Debug Logs?",
				"Are you sure you want to delete ALL debug logs from [" + connection.getName() + "]?")) {
			return;
		}
		connection.runWithProgress("Deleting ALL debug logs", monitor -> 
			DebugLogService.instance.deleteAllLogs(connection, monitor));
	}

	/**
	 * The prompt text is parsed with 0 as the fallback. Any result of zero or below, including
	 * that fallback, ends the action before the confirmation.
	 */
	public void deleteOldDebugLogs(SalesforceConnection connection) {
		int days = Dtils.parseInt(UiUtils.prompt("Enter Days", 
				"Enter Days old Debug logs to delete"), 0);
		if (days <= 0) {
			return;
		}
		if (!UiUtils.confirm("Delete ALL Debug Logs?",
				"Are you sure you want to delete ALL debug logs from [" + connection.getName() 
				+ "] which are older than " + days + " days old?")) {
			return;
		}
		connection.runWithProgress("Deleting debug logs older than " + days + " old", monitor -> 
			DebugLogService.instance.deleteLogsOlderThan(connection, days, monitor));
	}

	/**
	 * After showing the view, the first matching reference is fully created through getView(true),
	 * and focus moves to its part.
	 */
	public void openVariablesView() {
		UiUtils.showView("com.raldefen.realfire.ui.view.variables.VariablesView");
		List<IViewReference> views = UiUtils.findViews("com.raldefen.realfire.ui.view.variables.VariablesView");
		if (!views.isEmpty()) {
			views.get(0).getView(true);
			views.get(0).getPart(true).setFocus();
		}
	}

	public void showMetadataDependencies(SalesforceConnection connection, MetadataType metadataType, String objectName) {
		openWidgetedInput(new MetadataDependencyEditorInput(connection, metadataType, objectName));
	}

	public void openFavorites() {
		new FavoritesDialog(UiUtils.getShell()).open();
	}

	/**
	 * The Close button's handler returns true and is built with an extra true argument. The open
	 * and copy handlers do their work and return false.
	 */
	public void showFolderActions(File folder, String msg, String cancelLabel) {
		DialogButton cancel = new DialogButton("Close", action -> true, true);
		DialogButton copyFolder = new DialogButton("Copy Folder Path", action -> {
			UiUtils.copyToClipboard(folder.getAbsolutePath());
			return false;
		});
		DialogButton openFolder = new DialogButton("Open Folder", action -> {
			UiUtils.openFolder(folder);
			return false;
		});
		UiUtils.showActions(msg, cancelLabel, Dtils.listOf(cancel, openFolder, copyFolder));
	}

	/**
	 * The file is added to the recent files list before the dialog appears. Open File sends "csv"
	 * and "txt" extensions, matched ignoring case, to the text editor and every other extension to
	 * the external handler.
	 */
	public void showFileActions(File file, String msg, String cancelLabel) {
		RecentFilesManager.INSTANCE.addFile(file);

		DialogButton actionOpenFile = new DialogButton("Open File", action -> {
			String ext = FilenameUtils.getExtension(file.getAbsolutePath());
			if (ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("txt")) {
				UiUtils.openInTextEditor(file);
			} else {
				UiUtils.openExternalFile(file);
			}
			return false;
		});
		DialogButton actionDoNothing = new DialogButton("Close", action -> true, true);
		DialogButton actionCopyFilename = new DialogButton("Copy Filename", action -> {
			UiUtils.copyToClipboard(file.getAbsolutePath());
			return false;
		});
		DialogButton actionOpenFolder = new DialogButton("Open Folder", action -> {
			UiUtils.openFolder(file);
			return false;
		});

		UiUtils.showActions(msg, cancelLabel,
				Dtils.listOf(actionDoNothing, actionOpenFile, actionOpenFolder, actionCopyFilename));
	}

	public void showUrlActions(String url, String msg, String cancelLabel) {
		List<DialogButton> actions = new ArrayList<>();

		actions.add(new DialogButton("Close", action -> true, true));
		actions.add(new DialogButton("Open Url", action -> {
			UiUtils.openUrl(url);
			return false;
		}));
		actions.add(new DialogButton("Copy Url", action -> {
			UiUtils.copyToClipboard(url);
			return false;
		}));

		UiUtils.showActions(msg, cancelLabel, actions);
	}

	/**
	 * A null connection gives the new entry a null connection name.
	 */
	public void newAsyncSoql(SalesforceConnection connection, String soql) {
		openAsyncSoqlDialog(
				new AsyncSoqlEntry().setConnName(connection == null ? null : connection.getName())
						.setQuery(soql),
				DialogMode.add);
	}

	public void editAsyncSoql(AsyncSoqlEntry entry) {
		openAsyncSoqlDialog(entry, DialogMode.edit);
	}

	/**
	 * Cancelling stores nothing. Add mode inserts the entry and edit mode updates it. The entry is
	 * executed unless the dialog reports it as saved, so a save-only close stores the entry
	 * without running it.
	 */
	public void openAsyncSoqlDialog(AsyncSoqlEntry entry, DialogMode mode) {
		AsyncSoqlEditDialog dialog = new AsyncSoqlEditDialog(UiUtils.getShell(), entry, mode);
		if (!UiUtils.isOk(dialog.open())) {
			return;
		}
		AsyncSoqlEntry entry1 = dialog.getEntry();
		boolean save = dialog.isSaved();
		if (mode.isAdd()) {
			AsyncSoqlStore.instance.addEntry(entry1);
		} else {
			AsyncSoqlStore.instance.updateEntry(entry1);
		}
		if (!save) {
			executeAsyncSoql(entry1);
		}
	}

	/**
	 * The connection is found by the entry's stored name inside the background task. The AsyncSoql
	 * returned by the run is recorded as a run of that entry.
	 */
	public void executeAsyncSoql(AsyncSoqlEntry entry) {
		UiUtils.runWithProgress("Executing Async Soql...",
				monitor -> {
					AsyncSoql asyncSoql = ConnectionService.INSTANCE.findByName(entry.getConnName())
							.runAsyncSoql(entry.getAsyncSoql(), monitor);
					AsyncSoqlStore.instance.addRun(entry, asyncSoql);
				});
	}

	/**
	 * Objects caches are cleared for every known connection only when the cache period preference
	 * is exactly "per_session".
	 */
	public void clearObjectsCachePerSession(IProgressMonitor monitor) {
		if (Preferences.getObjectCachePeriod().equals("per_session")) {
			ConnectionService.INSTANCE.getConnections()
					.forEach(c -> WorkspaceManager.instance.clearObjectsCache(c));
		}
	}

	/**
	 * Clipboard text runs as ScriptType.non_apex with default options; blank text stops with a
	 * message.
	 */
	public void runClipboardSoql(SalesforceConnection connection) {
		String soql = UiUtils.getClipboardText();
		if (Dtils.isBlank(soql)) {
			UiUtils.showMessage("Clipboard is Empty",
					"Clipboard is Empty. Please copy the Soql to be executed and try again.");
			return;
		}
		ScriptExecutor.instance.executeScripts("Clipboard Soql", 
			connection, soql, ScriptType.non_apex, new ScriptExecutionOptions());
	}

	public void openUrls() {
		new ManageUrlsDialog(UiUtils.getShell()).open();
	}

	/**
	 * The variable map is built once, and its "id" entry is overwritten for each record, so each
	 * URL resolves with only the current record's id. fst() takes the resolved string. URLs
	 * starting with "http" open in the browser, and anything else opens through the connection's
	 * openPage.
	 */
	public void openUrlsForRecords(SalesforceConnection connection, List<SfdcRecord> records, UrlEntry urlEntry) {
		Map<String, String> map = VariableManager.instance.buildVariableMap(connection);
		for (SfdcRecord record : records) {
			map.put("id", record.getId());
			String url = VariableManager.instance.resolveWithMap(map, urlEntry.getUrl()).fst();
			if (url.startsWith("http")) {
				UiUtils.openUrl(url);
			} else {
				connection.openPage(url);
			}
		}
	}

	/**
	 * Variables in the URL are replaced from the connection's session info before the same
	 * http-or-relative choice as above.
	 */
	public void openUrl(SalesforceConnection connection, UrlEntry entry) {
		String url = Dtils.replaceVars(entry.getUrl(),
				connection.getSessionInfo());
		if (url.startsWith("http")) {
			UiUtils.openUrl(url);
		} else {
			connection.openPage(url);
		}
	}
	/**
	 * "Id" is put at the front when no field matches it ignoring case. Fields Name and Email give
	 * the list [Id, Name, Email], joined by Dtils.toCsv into the SELECT for the object.
	 */
	public void selectFieldsQuery(SalesforceConnection connection, String object, List<SobjectField> fields) {
		List<String> fieldNames = fields.stream().map(f -> f.getName()).collect(Collectors.toList());
		if (!Dtils.containsIgnoreCase(fieldNames, "Id")) {
			fieldNames.add(0, "Id");
		}
		ExecutionUtils.openScriptInEditor(connection, ScriptType.soql, "select " + Dtils.toCsv(fieldNames) + " from " + object);
	}
	public void openFieldsWidget(SalesforceConnection connection) {
		UiUtils.openEditor("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", 
				new FieldListEditorInput(connection, null));
	}

	public void openMetadataComponentsWidget(SalesforceConnection connection) {
		new ComponentsPickerDialog(UiUtils.getShell(), connection, null, null, ComponentsPickerMode.view).open();
	}
	/**
	 * Each field is qualified with its object, so field Industry on Account becomes
	 * "Account.Industry" in the field access dialog.
	 */
	public void manageProsetFields(SalesforceConnection connection, String object, List<SobjectField> fields) {
		new ViewAccessDialog(UiUtils.getShell(), connection,
				ProsetResourceType.Field, 
				fields.stream().map(f -> object + "." + f.getName()).collect(Collectors.toList())).open();
	}
	/**
	 * Object names go to the access dialog unchanged, with the Object resource type.
	 */
	public void manageProsetObjects(SalesforceConnection connection, List<String> objects) {
		new ViewAccessDialog(UiUtils.getShell(), connection, ProsetResourceType.Object, objects).open();
	}
}
