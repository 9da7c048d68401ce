/*
 * Builds the right-click and dropdown menus for the explorer tree and for several standalone menus
 * (recent files, favorites, saved scripts, editor files, auto-refresh intervals).
 * addTreeMenuWithCallback is the entry point for the tree: it swaps explorer nodes for their
 * source objects, picks one builder by the type of the first selected element, then appends the
 * viewer's own menus. Each item pairs a label with a lambda that runs only when the item is
 * chosen. The builders themselves only read current state (connections, license level, run status,
 * file lists, stores) to decide which items appear. Clicks are routed through the shared
 * ActionsManager and a few service singletons.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RecordCountJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectBase;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dataload.RunOptions;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.DebugLogsEditorInput;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editorfiles.EditorFilesService;
import com.raldefen.realfire.internal.editorfiles.model.EditorFileEntry;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.ConnectionFavorite;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupSelector;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.recent.RecentFilesManager;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.savedscripts.SavedScriptManager;
import com.raldefen.realfire.internal.savedscripts.model.SavedScript;
import com.raldefen.realfire.internal.urls.UrlStore;
import com.raldefen.realfire.internal.view.explorer.ExplorerLabelProvider;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataContainer;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataStore;
import com.raldefen.realfire.internal.view.recentmetadata.model.RecentMetadataEntry;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsStore;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.realfire.internal.view.soqlresult.ActionToolbar;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.internal.roles.RolesWidgetModel;
import com.raldefen.realfire.internal.actionstoggler.ActionsTogglerModel;
import com.raldefen.realfire.internal.bulkassigner.BulkAssignerInput;
import com.raldefen.realfire.internal.compareprosets.ProsetCompareEditorInput;
import com.raldefen.realfire.internal.compareusers.CompareUsersWidgetModel;
import com.raldefen.realfire.internal.comparedata.CompareDataEditorInput;
import com.raldefen.realfire.internal.coverage.CoverageEditorInput;
import com.raldefen.realfire.internal.search.SearchDataEditorInput;
import com.raldefen.realfire.internal.schemareport.SchemaReportDialog;
import com.raldefen.realfire.internal.sourceconnection.NewSourceConnectionDialog;
import com.raldefen.realfire.internal.comparepagelayouts.ComparePageLayoutsWidgetModel;
import com.raldefen.realfire.internal.listviewmgmt.ListViewsWidgetModel;
import com.raldefen.realfire.internal.manageprosets.ManageProsetsEditorInput;
import com.raldefen.realfire.internal.miscutilities.MiscUtilitiesEditorInput;
import com.raldefen.realfire.internal.apexlooper.ApexLooperEditorInput;
import com.raldefen.realfire.internal.pagelayout.PageLayoutDetailsInput;
import com.raldefen.realfire.internal.reports.orglimits.OrgLimitsWidgetModel;
import com.raldefen.realfire.internal.reports.emaillog.EmailLogWidgetModel;
import com.raldefen.realfire.internal.reports.loginhistory.LoginHistoryWidgetModel;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsWidgetModel;
import com.raldefen.realfire.internal.reports.setupaudithistory.SetupAuditWidgetModel;
import com.raldefen.realfire.internal.usersmgmt.ManageUsersEditorInput;
import com.raldefen.realfire.ui.action.QueryFieldsAction;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorTab;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;
import com.raldefen.realfire.ui.handler.RfeExecutionEvent;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchActionConstants;

/**
 * Warnings are suppressed class-wide because the unwrapped selection is held in a raw List and
 * passed where typed lists are expected.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ExplorerContextMenus {

	// Shared ActionsManager singleton that most item lambdas delegate to. It is read when an item
	// is clicked, not when the menu is built.
	private static ActionsManager actions = ActionsManager.INSTANCE;

	// One helper instance shared by every call. It is used only at the end of
	// addTreeMenuWithCallback, and only when a viewer is given.
	private static TreeViewerMenuHelper viewerMenus = new TreeViewerMenuHelper();

	// Same as addTreeMenuWithCallback with no pre-menu consumer.
	public static void addTreeMenu(final TreeViewer viewer, MenuBuilder menu, Object first, List<Object> selection) {
		addTreeMenuWithCallback(viewer, menu, first, selection, null);
	}

	// Dispatches on the first selected element. The first matching branch wins, and only one
	// type-specific builder runs per menu. Those builders decide from the selection whether their
	// items act on the first element or on all matching elements.
	public static void addTreeMenuWithCallback(final TreeViewer viewer, MenuBuilder menu, Object first,
			List<Object> selection, Consumer<MenuBuilder> preStdCtrlPlusModuleMenu) {
		// Leaves the menu untouched only when both are empty. With a null first but a non-empty
		// selection, no branch matches, so the menu gets only the separator and the viewer menus.
		if (first == null && selection.isEmpty()) {
			return;
		}

		// ExplorerBase nodes wrap a model object. The branches below test the wrapped source, so a
		// node wrapping a SalesforceConnection gets the connection menu. A node with no source
		// falls back to itself through firstNotNull.
		final Object object = first instanceof ExplorerBase ? Dtils.firstNotNull(((ExplorerBase) first).getSource(), first)
				: first;
		// The whole selection is unwrapped the same way, so multi-select handlers receive model
		// objects rather than tree nodes. The list is raw because it mixes types.
		List selectionObjects = selection.stream()
				.map(v -> v instanceof ExplorerBase ? Dtils.firstNotNull(((ExplorerBase) v).getSource(), v) : v)
				.collect(Collectors.toList());

		// Adds a separator carrying the standard MB_ADDITIONS group id, marking the group where
		// contributed items can be placed.
		addSeparator(menu);
		if (object instanceof SalesforceConnection) {
			// The connection menu receives only the SalesforceConnection entries of the selection,
			// so other selected node types are ignored.
			addConnectionMenu(menu, (SalesforceConnection) object,
					Utils.filterByType(selectionObjects, SalesforceConnection.class));
		} else if (object instanceof Dataload) {
			addDataloadMenu(menu, (Dataload) object, selectionObjects);
		} else if (object instanceof DataloadRun) {
			addDataloadRunMenu(menu, (DataloadRun) object, selectionObjects);
		} else if (object instanceof ExplorerFavorites) {
			addFavoritesMenu(menu, (ExplorerFavorites) object);
		} else if (object instanceof ExplorerObjects) {
			addObjectsMenu(menu, (ExplorerObjects) object);
		} else if (first instanceof ExplorerMetadataContainer) {
			addMetadataContainerMenu(menu, first, selection);
		} else if (first instanceof ExplorerMetadataFile) {
			addMetadataFileMenu(menu, first, selection, true);
		} else if (object instanceof SobjectBase) {
			// skipOpen is false here, so the sobject menu includes its own Open item.
			addSobjectMenu(menu, (SobjectBase) object, selectionObjects, false);
		} else if (first instanceof ExplorerField) {
			// The node itself is passed because addFieldMenu reads both the connection and the
			// field from it.
			addFieldMenu(menu, (ExplorerField) first, selectionObjects);
		} else if (object instanceof ParentField) {

		} else if (object instanceof ChildRelationship) {

		}

		// Callers that build a menu without a tree pass null, and then only the type-specific
		// items are added.
		if (viewer != null) {
			// The consumer is forwarded unchanged to the helper together with the original,
			// un-unwrapped selection.
			viewerMenus.addViewerMenus(menu, viewer, first, selection, preStdCtrlPlusModuleMenu);
		}
	}

	private static void addFieldMenu(MenuBuilder menu, ExplorerField field, List<Object> selectionObjects) {
		// The dependency target is built as "Sobject.Field". A field Rating__c on Account becomes
		// "Account.Rating__c", queried as a CustomField.
		menu.addItem("View Metadata Dependency", () -> actions.showMetadataDependencies(field.getConnection(),
				MetadataType.CustomField, field.getField().getSobject() + "." + field.getField().getName()));
	}

	// Menu for the objects-list node of a connection. Every item acts on that node or its
	// connection, so the rest of the selection is not used.
	private static void addObjectsMenu(MenuBuilder menu, ExplorerObjects object) {
		menu.addItem("Open", () -> actions.openExplorerSelection(Dtils.listOf(object)));
		MenuBuilder openMenu = menu.addMenu("Open Salesforce UI");
		// Both Salesforce UI entries pass a relative path to the node's connection, which opens it
		// against that org.
		openMenu.addItem("Custom Objects Page",
				() -> object.getConnection().openUrl("/p/setup/custent/CustomObjectsPage"));
		openMenu.addItem("New Object Page", () -> object.getConnection().openUrl("/01I/e"));

		menu.addSeparator();
		menu.addLicensedItem("New Objects", () -> actions.addObject(object.getConnection()));

		menu.addSeparator();
		menu.addItem("Refresh Objects List", () -> actions.refreshObjectsOf(object));

		// The boolean picks the refresh mode. True refreshes details for all objects, and false
		// downloads only those missing, as the two labels state.
		menu.addItem("Refresh Objects Details", () -> actions.refreshObjectDetails(object, true));
		menu.addItem("Download Missing Objects Details", () -> actions.refreshObjectDetails(object, false));
		// Clearing the cache goes straight to WorkspaceManager for this connection, with no
		// confirmation, unlike the connection-level cache items further down.
		menu.addItem("Clear Objects Details Cache", () -> WorkspaceManager.instance.clearObjectsCache(object.getConnection()));

		menu.addSeparator();
		// Accurate and estimated counts go to two separate ActionsManager methods; both take only
		// the connection.
		menu.addItem("Refresh Record Counts (accurate)", () -> actions.countAllRecords(object.getConnection()));
		menu.addItem("Refresh Record Counts (estimate)", () -> actions.countRecordsQuick(object.getConnection()));
	}

	// supportDelete set to false leaves out Open, Search Metadata and the refresh items. The Open
	// In submenu, the Compare With submenu and the single-file dependency item are added either
	// way.
	@SuppressWarnings("rawtypes")
	public static void addMetadataFileMenu(MenuBuilder menu, Object first, List<Object> selection, boolean supportDelete) {
		// Only ExplorerMetadataFile nodes count. When none are selected the method adds nothing at
		// all, not even a separator.
		List<ExplorerMetadataFile> files = Utils.filterByType(selection, ExplorerMetadataFile.class);
		if (files.isEmpty()) {
			return;
		}

		if (supportDelete) {
			// Open passes the whole selection, not just the filtered files.
			menu.addItem("Open", () -> actions.expandMetadataFolders(selection));
		}

		MenuBuilder openInMenu = menu.addMenu("Open In");
		openInMenu.addItem("System Explorer", () -> actions.showFilesInSystemExplorer(files));
		openInMenu.addItem("External Editor", () -> actions.openFilesInExternalEditor(files));
		openInMenu.addSeparator();
		// One entry per connection known at build time. Each lambda captures its own conn. With no
		// connections, the submenu holds only the two system items and a separator.
		for (SalesforceConnection conn : ConnectionService.INSTANCE.getConnections()) {
			openInMenu.addItem(conn.getName(), () -> actions.openMetadataFilesIn(files, conn));
		}

		if (supportDelete) {
			menu.addSeparator();
			menu.addItem("Search Metadata", () -> actions.searchMetadataSelection(selection));

			menu.addSeparator();
			menu.addItem("Refresh", () -> actions.refreshMetadataFiles(selection, true));
			MenuBuilder refreshOtherMenu = menu.addMenu("Refresh Other");
			refreshOtherMenu.addItem("Refresh Local", () -> actions.refreshMetadataFiles(selection, false));
			// Download Missing Files widens the filter to ExplorerMetadataBase, so any metadata
			// node in the selection is included.
			refreshOtherMenu.addItem("Download Missing Files", () -> actions.fetchMissingMetadataFiles(Utils.filterByType(selection, ExplorerMetadataBase.class)));
		}

		menu.addSeparator();
		
		MenuBuilder compareMenu = menu.addMenu("Compare With");
		// Comparing the files with each other is offered only for two or three files. For example,
		// one or four selected files give no Each Other item, though the per-connection entries
		// below are still listed.
		if (files.size() == 2 || files.size() == 3) {
			compareMenu.addItem("Each Other", () -> actions.compareMetadataFiles(files));
		}
		compareMenu.addSeparator();
		for (SalesforceConnection conn : ConnectionService.INSTANCE.getConnections()) {
			// Each connection entry compares the selected files against that connection.
			compareMenu.addItem(conn.getName(), () -> actions.compareMetadataFilePairs(files, conn));
		}

		// The dependency lookup needs exactly one file, since the type and name are derived from a
		// single file name.
		if (files.size() == 1) {
			menu.addItem("View Metadata Dependency", () -> viewMetadataDependency(files.get(0)));
		}
	}

	// Derives everything from the file name. MetadataUtils gives the metadata type, then the full
	// name, and the dependency name is computed from both before the lookup runs on the file's
	// connection.
	private static void viewMetadataDependency(ExplorerMetadataFile file) {
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(file.getFileName());
		String name = MetadataUtils.getName(type, MetadataUtils.getFullNameFromFile(file.getFileName()));
		actions.showMetadataDependencies(file.getConnection(), type, name);
	}

	@SuppressWarnings("rawtypes")
	public static void addMetadataContainerMenu(MenuBuilder menu, Object first, List<Object> selection) {
		// Counterpart of the file menu for folder-like metadata nodes. With no such node selected,
		// nothing is added.
		List<ExplorerMetadataContainer> files = Utils.filterByType(selection, ExplorerMetadataContainer.class);
		if (files.isEmpty()) {
			return;
		}

		menu.addItem("Open Folder", () -> actions.expandMetadataFolders(selection));
		menu.addSeparator();
		menu.addItem("Search Metadata", () -> actions.searchMetadataSelection(selection));

		menu.addSeparator();
		// Refresh and Refresh Local call the same list refresh with true and false. Refresh Files
		// reuses the file-level refresh on the same selection.
		menu.addItem("Refresh", () -> actions.refreshMetadataList(selection, true));
		MenuBuilder refreshOtherMenu = menu.addMenu("Refresh Other");
		refreshOtherMenu.addItem("Refresh Local", () -> actions.refreshMetadataList(selection, false));
		refreshOtherMenu.addItem("Refresh Files", () -> actions.refreshMetadataFiles(selection, true));
		refreshOtherMenu.addItem("Download Missing Files", () -> actions.fetchMissingMetadataFiles(Utils.filterByType(selection, ExplorerMetadataBase.class)));

		menu.addSeparator();
		MenuBuilder compareMenu = menu.addMenu("Compare With");
		// An item is added only for exactly two containers. For any other count, the Compare With
		// submenu is left without items.
		if (files.size() == 2) {
			compareMenu.addItem("Each Other", () -> actions.unsupportedMetadataOperation(files));
		}
	}

	private static void addFavoritesMenu(MenuBuilder menu, ExplorerFavorites object) {
		// The id is read once while building, so the favorite lambdas capture the id string rather
		// than the node.
		String connectionId = object.getConnection().getId();
		
		menu.addItem("Manage Favorites", () -> actions.openFavorites());
		
		menu.addSeparator();
		menu.addItem("View all Object Details", () -> FavoritesManager.INSTANCE.openFavoriteDetails(connectionId));
		menu.addItem("Refresh all Object Details", () -> FavoritesManager.INSTANCE.refreshFavoriteDetails(connectionId));
		
		menu.addSeparator();
		// The boolean selects accurate (true) or estimated (false) counts for all favorites of
		// this connection.
		menu.addItem("Refresh Record Counts (accurate)", () -> FavoritesManager.INSTANCE.refreshFavoriteRecordCounts(connectionId, true));
		menu.addItem("Refresh Record Counts (estimate)", () -> FavoritesManager.INSTANCE.refreshFavoriteRecordCounts(connectionId, false));
	}

	// Clone, Edit, Run and the file items act on the first dataload only. Delete acts on every
	// Dataload in the selection.
	private static void addDataloadMenu(MenuBuilder menu, Dataload dataload, List<Object> selectionObjects) {
		DataloadService service = DataloadService.instance;
		List<Dataload> dataloads = Utils.filterByType(selectionObjects, Dataload.class);
		
		// New does not use the selected dataload; it runs a workbench command by id.
		menu.addItem("New", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewDataload"));
		menu.addItem("Clone", () -> service.duplicateDataload(dataload));
		menu.addItem("Edit", () -> service.openDataloadEditor(dataload));
		menu.addItem("Delete", () -> service.deleteDataloads(dataloads));
		menu.addSeparator();
		
		// Run is added as an image action built from icon paths rather than as a plain text item.
		menu.addAction(Utils.createImageAction("Run", "icons2/Execute.png;icons2/Execute_dark.png", () -> service.runDataload(dataload)));
		menu.addSeparator();
		menu.addItem("Refresh", () -> service.fireDataloadsUpdated());
		menu.addSeparator();
		
		// Open and Copy are built as detached submenus and attached further down with addSubMenu,
		// so they appear after Refresh whatever they end up holding.
		MenuBuilder openMenu = new MenuBuilder(new MenuManager("Open"));
		MenuBuilder copyMenu = new MenuBuilder(new MenuManager("Copy"));
		
		// Input files are listed while the menu is built. The Input Files entries and their
		// separator appear only when the list is non-empty.
		List<?> inputFiles = service.listInputFilePaths(dataload);
		if (!inputFiles.isEmpty()) {
			openMenu.addItem("Input Files", () -> service.openDataloadInputs(dataload));
			copyMenu.addItem("Input Files", () -> service.copyDataloadInputs(dataload));
			openMenu.addSeparator();
		}
		
		List<?> attachDirs = service.listAttachmentFolders(dataload);
		if (!attachDirs.isEmpty()) {
			openMenu.addItem("Attachment Folders", () -> service.openDataloadAttachments(dataload));
			copyMenu.addItem("Attachment Folders", () -> service.copyDataloadAttachments(dataload));
			openMenu.addSeparator();
		}
		
		// The dataload file and folder entries are unconditional, so neither submenu is ever
		// empty.
		openMenu.addItem("Dataload File", () -> service.openDataloadFile(dataload));
		openMenu.addItem("Dataload Folder", () -> service.openDataloadDir(dataload));
		
		openMenu.addSeparator();
		copyMenu.addSeparator();
		copyMenu.addItem("Dataload File", () -> service.copyDataloadInfoPath(dataload));
		copyMenu.addItem("Dataload Folder", () -> service.copyDataloadPath(dataload));
		
		menu.addSubMenu(openMenu);
		menu.addSubMenu(copyMenu);
		menu.addSeparator();
		
		// Built detached like Open and Copy, then attached as the last item of the menu.
		MenuBuilder otherActionsMenu = new MenuBuilder(new MenuManager("Other Actions"));
		// Both run as Run does, one as a dry run, the other with debug logging.
		otherActionsMenu.addItem("Run Dry (Doesn't make any changes to sfdc)", () -> service.startRun(dataload, new RunOptions().setConfirmChanges(false).setDryRun(true)));
		otherActionsMenu.addItem("Run Debug (Logs more info)", () -> service.startRun(dataload, new RunOptions().setConfirmChanges(false).setDebug(true)));
		menu.addSubMenu(otherActionsMenu);
	}

	// Items depend on the state of the first run: its error message, its steps, its status and the
	// file lists reported by the service. Delete is the only item that acts on every DataloadRun
	// in the selection.
	public static void addDataloadRunMenu(MenuBuilder menu, DataloadRun run, List<Object> selectionObjects) {
		DataloadService service = DataloadService.instance;
		List<DataloadRun> runs = Utils.filterByType(selectionObjects, DataloadRun.class);
		
		// View Error appears only when the run has a non-blank message, and the stack trace is
		// passed as the dialog detail.
		if (Dtils.isNotBlank(run.getMessage())) {
			menu.addItem("View Error", () -> Utils.showErrorWithDetail("Error Message", run.getMessage(), run.getStacktraceString()));
		}
		// Offered only when the run's dataload has at least one data-copy step; see
		// hasDataCopySteps.
		if (hasDataCopySteps(run)) {
			menu.addItem("View Data Copy Status", () -> service.openRunEditor(run));
		}
		menu.addSeparator();
		// Cancel is listed only while the status is created or processing, so finished runs offer
		// no cancel.
		if (run.getStatus() == RunStatus.created || run.getStatus() == RunStatus.processing) {
			menu.addItem("Cancel", () -> service.cancelRun(run, true));
		}
		menu.addItem("Delete", () -> service.deleteRuns(runs));
		menu.addSeparator();
		menu.addItem("Refresh", () -> service.fireRunUpdated(run));
		menu.addSeparator();
		
		MenuBuilder openMenu = new MenuBuilder(new MenuManager("Open"));
		MenuBuilder copyMenu = new MenuBuilder(new MenuManager("Copy"));
		
		// Each file group (input, attachment, output, status) is added only when the service
		// reports at least one entry for it, and each group fills Open and Copy alike.
		if (!service.getInputUrls(run).isEmpty()) {
			openMenu.addItem("Input Files", () -> service.openInputFiles(run));
			openMenu.addItem("Input Folders", () -> service.openInputFolders(run));
			copyMenu.addItem("Input Files", () -> service.copyInputUrls(run));
			copyMenu.addItem("Input Folders", () -> service.copyInputParentDirs(run));
		}
		
		// Attachment folders come from the run's dataload, the same lookup the dataload menu uses.
		if (!service.listAttachmentFolders(run.getDataload()).isEmpty()) {
			openMenu.addItem("Attachment Folders", () -> service.openDataloadAttachments(run.getDataload()));
			copyMenu.addItem("Attachment Folders", () -> service.copyDataloadAttachments(run.getDataload()));
		}
		
		openMenu.addSeparator();
		copyMenu.addSeparator();
		if (!service.getOutputUrls(run).isEmpty()) {
			openMenu.addItem("Output Files", () -> service.openOutputFiles(run));
			openMenu.addItem("Output Folders", () -> service.openOutputFolders(run));
			copyMenu.addItem("Output Files", () -> service.copyOutputUrls(run));
			copyMenu.addItem("Output Folders", () -> service.copyOutputParentDirs(run));
		}
		
		openMenu.addSeparator();
		copyMenu.addSeparator();
		if (!service.getStatusUrls(run).isEmpty()) {
			openMenu.addItem("Status Files", () -> service.openStatusFiles(run));
			openMenu.addItem("Status Folders", () -> service.openStatusFolders(run));
			copyMenu.addItem("Status Files", () -> service.copyStatusUrlsAsText(run));
			copyMenu.addItem("Status Folders", () -> service.copyStatusParentDirs(run));
		}
		
		openMenu.addSeparator();
		copyMenu.addSeparator();
		// Run Log, Run File and Run Folder are always listed, so Open and Copy are never empty.
		openMenu.addItem("Run Log", () -> service.openRunLog(run));
		openMenu.addItem("Run File", () -> service.openRunFile(run));
		openMenu.addItem("Run Folder", () -> service.openRunDir(run));
		
		openMenu.addSeparator();
		copyMenu.addSeparator();
		copyMenu.addItem("Run Log", () -> service.copyRunLogPath(run));
		copyMenu.addItem("Run File", () -> service.copyRunFilePath(run));
		copyMenu.addItem("Run Folder", () -> service.copyRunDirPath(run));
		
		openMenu.addSeparator();
		// The bulk job entry appears only when the run has bulk job ids, and only under Open.
		if (!service.getBulkJobIds(run).isEmpty()) {
			openMenu.addItem("Bulk Job in Salesforce", () -> service.openBulkJobs(run));
		}
		
		// Both submenus are attached last, after all groups were filled.
		menu.addSeparator();
		menu.addSubMenu(openMenu);
		menu.addSubMenu(copyMenu);
	}

	// True when any step of the run's dataload has a data-copy type. Any exception while reading
	// the steps, such as a NullPointerException from a null dataload or step list, yields false so
	// that building the menu does not fail.
	private static boolean hasDataCopySteps(DataloadRun run) {
		try {
			return run.getDataload().getSteps().stream().filter(v -> v.getType().isDataCopy()).findAny().isPresent();
		} catch (Exception e) {
			return false;
		}
	}
	
	// skipOpen leaves out the Open item. Several items act on every selected object through
	// objectNames, while others require isSingle and act on firstObject.
	public static void addSobjectMenu(MenuBuilder menu, SobjectBase firstObject, List<Object> selectionObjects, boolean skipOpen) {
		List<SobjectBase> sobjects = Utils.filterByType(selectionObjects, SobjectBase.class);
		// Names are sorted, so selecting Contact then Account gives [Account, Contact]. isSingle
		// counts only SobjectBase entries, so one object plus other node types still counts as
		// single.
		List<String> objectNames = Utils.filterByType(selectionObjects, SobjectBase.class).stream().map(v -> v.getName())
				.sorted().collect(Collectors.toList());
		boolean isSingle = objectNames.size() == 1;

		// Without a connection the method returns before adding anything, not even a separator.
		SalesforceConnection connection = firstObject.getConnection();
		if (connection == null) {
			return;
		}		

		menu.addSeparator();
		if (!skipOpen) {
			menu.addItem("Open", () -> actions.openExplorerSelection(selectionObjects));
		}

		// The Open In entries and New Record need a license. The Salesforce UI submenu is added in
		// both branches whenever the first object has a name.
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			MenuBuilder openMenu = menu.addMenu("Open In");
			for (SalesforceConnection conn : ConnectionService.INSTANCE.getConnections()) {
				openMenu.addItem(conn.getName(), () -> actions.openObjectEditors(conn, objectNames));
			}
	
			// An object without a name gets no Salesforce UI submenu.
			if (firstObject.getName() != null) {
				MenuBuilder openUiMenu = new MenuBuilder(new MenuManager("Open Salesforce UI"));
				addObjectPageLinks(connection, sobjects, objectNames, openUiMenu);
				menu.addSubMenu(openUiMenu);
			}
	
			if (isSingle) {
				menu.addItem("New Record",
						() -> ExecutionUtils.showNewRecordsInSoqlView(firstObject.getConnection(), firstObject.getName()));
			}
		} else {
			if (firstObject.getName() != null) {
				MenuBuilder openUiMenu = new MenuBuilder(new MenuManager("Open Salesforce UI"));
				addObjectPageLinks(connection, sobjects, objectNames, openUiMenu);
				menu.addSubMenu(openUiMenu);
			}
		}

		if (isSingle) {
			// New Fields targets only the single selected object, on the first object's
			// connection.
			menu.addLicensedItem("New Fields", () -> actions.addFields(connection, firstObject.getName()));
		}
		
		menu.addSeparator();
		// The detail refresh takes the whole unwrapped selection, not just the object names.
		menu.addItem("Refresh Objects Details", () -> actions.refreshObjectsSelection(selectionObjects));

		menu.addSeparator();
		
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			// This check uses the size of the whole selection, not isSingle. With exactly one
			// entry, the item toggles according to the favorite state at build time. With more
			// entries, both set and unset are offered.
			if (Dtils.isNotBlank(selectionObjects) && selectionObjects.size() == 1) {
				// Favorite membership is keyed by the connection config id and the object name.
				String connId = firstObject.getConnection().getConfig().getId();
				if (FavoritesManager.INSTANCE.isFavorite(connId, firstObject.getName())) {
					menu.addItem("Unset as Favorite", () -> FavoritesManager.INSTANCE.removeSobject(connection, firstObject.getName()));
				} else {
					menu.addItem("Set as Favorite", () -> FavoritesManager.INSTANCE.addSobject(firstObject.getName()));
				}
			} else if (Dtils.isNotBlank(selectionObjects)) {
				List<SobjectSummary> filteredObjects = Utils.filterByType(selectionObjects, SobjectSummary.class);
				// Bulk favorite changes apply only to SobjectSummary entries, so other SobjectBase
				// types in the selection are skipped.
				menu.addItem("Set as Favorite", () -> filteredObjects.forEach(v -> FavoritesManager.INSTANCE.addSobject(v.getName())));
				menu.addItem("Unset as Favorite", () -> filteredObjects.forEach(v -> FavoritesManager.INSTANCE.removeSobject(connection, v.getName())));
			}
		}
		
		menu.addSeparator();
		if (isSingle) {
			menu.addItem("View Data", () -> actions.openObjectEditorTab(connection, firstObject.getName(), ObjectEditorTab.view_data));
			if (LicenseFeatures.INSTANCE.isLicensed()) {
				menu.addItem("Search Data", () -> actions.openObjectEditorTab(connection, firstObject.getName(), ObjectEditorTab.search_data));
				menu.addItem("View Metadata Dependency", () -> actions.showMetadataDependencies(connection, MetadataType.CustomObject, firstObject.getName()));	
				menu.addItem("View Metadata Dependency of All Fields", () -> {
					// Built on click from the object's current details. With custom fields
					// Rating__c and Tier__c on Account, the result is
					// "Account.Rating__c\nAccount.Tier__c". A blank result shows an error dialog
					// instead of running the lookup.
					String fields = connection.getObjectDetails(firstObject.getName())
							.getFields(v -> v.isCustom())
							.stream()
							.map(v -> firstObject.getName() + "." + v.getName())
							.collect(Collectors.joining("\n"));
					if (Dtils.isBlank(fields)) {
						Utils.showError("No Custom Fields", "Selected Object doesn't have any custom fields to View Metadata Dependency");
					} else {
						actions.showMetadataDependencies(connection, MetadataType.CustomField, fields);
					}
				});
			}
		}
		// View Access is not limited to one object; it receives every selected name.
		menu.addItem("View Access", () -> actions.manageProsetObjects(connection, objectNames));
		
		// The consumer fills the Record Count submenu. The RecordCountJob flag is false for
		// approximate and true for accurate counts, over all selected names.
		menu.addConfiguredMenu("Record Count", null, m -> {
			m.addItem("Refresh Record Count (approximate)", () -> Utils.executeJob(new RecordCountJob(firstObject.getConnection(), objectNames, false)));
			m.addItem("Refresh Record Count (accurate)", () -> Utils.executeJob(new RecordCountJob(firstObject.getConnection(), objectNames, true)));
			m.addItem("View Cached Record Count", () -> firstObject.getConnection().showRecordCounts(objectNames));
		});
		
		if (isSingle) {
			// The submenu is given its own id. It holds four fixed field selectors, then the
			// object's saved field groups, then Build Soql, which passes a null group.
			MenuBuilder queryMenu = new MenuBuilder(new MenuManager("Query Object", "queryObject"));
			queryMenu.addAction(new QueryFieldsAction("All Fields", firstObject, FieldGroupSelector.ALL_FIELDS));
			queryMenu.addAction(new QueryFieldsAction("All except System Fields", firstObject, FieldGroupSelector.NON_SYSTEM_FIELDS));
			queryMenu.addAction(new QueryFieldsAction("All Custom Fields", firstObject, FieldGroupSelector.CUSTOM_FIELDS));
			queryMenu.addAction(new QueryFieldsAction("All Standard Fields", firstObject, FieldGroupSelector.STANDARD_FIELDS));
			queryMenu.addSeparator();
	
			// Field groups are fetched for this object while the menu is built, and each becomes
			// its own query action.
			List<FieldGroup> groups = FieldGroupSelector.INSTANCE.getFieldGroups(firstObject.getConnection(), firstObject.getName());
			groups.forEach(v -> queryMenu.addAction(new QueryFieldsAction(v.getName(), firstObject, v)));
			queryMenu.addSeparator();
			queryMenu.addAction(new QueryFieldsAction("Build Soql", firstObject, null));
	
			menu.addSubMenu(queryMenu);
		}
		
		menu.addSeparator();
		// The Tools submenu needs both a single object and professional-plus licensing.
		if (isSingle && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			MenuBuilder toolsMenu = menu.addMenu("Tools");
			toolsMenu.addItem("Field Data Analysis", () -> actions.showFieldDataAnalysis(firstObject));
			toolsMenu.addItem("Field Security", () -> actions.compareFieldsOfObject(firstObject));
			toolsMenu.addItem("Compare Page Layouts", () -> actions.comparePageLayouts(firstObject));
		}
	}

	// Does nothing for an empty list. Items that work on several objects receive all names, while
	// New Record Page and New Field Page need exactly one object. Every item opens through the
	// first object's connection.
	public static void addObjectPageLinks(SalesforceConnection connection, List<SobjectBase> sobjects, List<String> objectNames, MenuBuilder menu) {
		if (sobjects.isEmpty()) {
			return;
		}
	
		boolean isSingle = sobjects.size() == 1;
		SobjectBase first = sobjects.get(0);
		// New Record Page also requires the object to have a key prefix; without one the item is
		// left out.
		if (isSingle && first.getKeyPrefix() != null) {
			menu.addItem("New Record Page", () -> first.getConnection().openNewRecordPage(first.getName()));
		}
	
		menu.addItem("Object Home Page", () -> first.getConnection().openObjectHomes(objectNames));
		menu.addItem("Object Setup Page", () -> first.getConnection().openObjectSetup(objectNames));
	
		menu.addItem("New Object Page", () -> first.getConnection().openNewMetadataPage());
		if (isSingle) {
			menu.addItem("New Field Page", () -> first.getConnection().openNewFieldWizard(first.getName()));
		}
	}

	private static void addConnectionMenu(MenuBuilder menu, SalesforceConnection firstConn, List<SalesforceConnection> connections) {
		// The label provider is read from the default ExplorerView while building, and the Connect
		// lambdas use it.
		ExplorerLabelProvider explorerDataProvider = ExplorerView.getDefault().getDataProvider();
		boolean isSingle = connections.size() == 1;

		// The New submenu comes first and is built from the first connection only.
		addConnectionNewMenu(firstConn, menu);
		
		menu.addContribution(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.addItem("Open", () -> actions.openConnectionTabs(connections, null));

		// enableOpen (any license) gates readonly control, the data items and the scripts, tools
		// and actions submenus. licensed (professional plus) additionally gates Search Metadata.
		boolean enableOpen = LicenseFeatures.INSTANCE.isLicensed();
		boolean licensed = LicenseFeatures.INSTANCE.isProfessionalPlus();
		LicenseFeatures.INSTANCE.isProfessionalPlus();

		// Each editor command is run with a "connection" parameter bound to the first selected
		// connection only.
		menu.addItem("Open Query Editor", () -> Utils.executeCommandWithParams("com.raldefen.realfire.ui.command.ShowQueryEditor", "connection", firstConn));
		menu.addItem("Open Apex Editor", () -> Utils.executeCommandWithParams("com.raldefen.realfire.ui.command.ShowApexEditor", "connection", firstConn));
		menu.addItem("Open Rest Explorer", () -> Utils.executeCommandWithParams("com.raldefen.realfire.ui.command.NewRestExplorer", "connection", firstConn));
		// The Salesforce UI submenu needs exactly one connection.
		if (connections.size() == 1) {
			addSalesforceUiMenu(firstConn, menu);
		}

		menu.addSeparator();
		menu.addContribution(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		// Several connections get Connect, Reconnect and Disconnect together, since their states
		// may differ. A single connection gets only the items that fit its current state. Connect
		// goes through the label provider, one connection at a time.
		if (!isSingle) {
			menu.addItem("Connect", () -> connections.forEach(connection -> explorerDataProvider.connect(connection)));
			menu.addItem("Reconnect", () -> actions.reconnectAll(connections));
			menu.addItem("Disconnect", () -> actions.disconnectConnections(connections));
		} else if (firstConn.isConnected()) {
			menu.addItem("Reconnect", () -> actions.reconnectAll(connections));
			menu.addItem("Disconnect", () -> actions.disconnectConnections(connections));
		} else {
			menu.addItem("Connect", () -> connections.forEach(connection -> explorerDataProvider.connect(connection)));
		}

		menu.addSeparator();
		if (enableOpen) {
			// A single connection gets a toggle chosen from its readonly config. The timed submenu
			// passes minutes, so "4 Hours" passes 240. Several connections get both Enable and
			// Disable.
			if (isSingle) {
				if (firstConn.getConfig().isReadonly()) {
					menu.addItem("Disable Readonly", () -> actions.disableReadonly(connections));
					menu.addNamedMenu("Disable Readonly For", m -> {
						m.addItem("1 Min", () -> actions.enableReadonlyLater(connections, 1));
						m.addItem("5 Mins", () -> actions.enableReadonlyLater(connections, 5));
						m.addItem("10 Mins", () -> actions.enableReadonlyLater(connections, 10));
						m.addItem("15 Mins", () -> actions.enableReadonlyLater(connections, 15));
						m.addItem("30 Mins", () -> actions.enableReadonlyLater(connections, 30));
						m.addItem("1 Hour", () -> actions.enableReadonlyLater(connections, 60));
						m.addItem("4 Hours", () -> actions.enableReadonlyLater(connections, 240));
						m.addItem("8 Hours", () -> actions.enableReadonlyLater(connections, 480));
					});
				} else {
					menu.addItem("Enable Readonly", () -> actions.enableReadonly(connections));
				}
			} else {
				menu.addItem("Enable Readonly", () -> actions.enableReadonly(connections));
				menu.addItem("Disable Readonly", () -> actions.disableReadonly(connections));
			}
		}

		// Rename and Edit target one connection. Delete loops over every selected connection,
		// passing null as the second argument.
		if (isSingle) {
			menu.addItem("Rename", () -> AsyncSoqlRunner.INSTANCE.renameConnection(firstConn));
			menu.addItem("Edit", () -> ConnectionActions.editConnection(firstConn, null));
		}
		menu.addItem("Delete", () -> connections.forEach(connection -> ConnectionActions.deleteConnection(connection, null)));

		menu.addSeparator();
		// The data viewing and search items need one connection and a license. Search Metadata
		// also needs professional plus and gets the connections as a List<Object>.
		if (isSingle && enableOpen) {
			menu.addItem("View Records by Ids", () -> actions.showRecordsViewer(firstConn, null));
			menu.addItem("View Records by Ids in Clipboard", () -> actions.showRecordsFromClipboard(firstConn));
			menu.addItem("Execute Soql in Clipboard", () -> actions.runClipboardSoql(firstConn));
			menu.addItem("Search Data", () -> actions.openWidgetedInput(new SearchDataEditorInput(firstConn)));

			if (licensed) {
				menu.addItem("Search Metadata", () -> actions.searchMetadataSelection(Utils.filterByType(connections, Object.class)));
			}
		}
		
		// Each of these three builders checks its own conditions. The saved-scripts builder adds
		// nothing when the connection has no scripts, and the actions builder adds nothing unless
		// exactly one connection is selected.
		if (enableOpen) {
			addSavedScriptsMenu(firstConn, menu);
			addToolsMenu(firstConn, connections, menu);
			addConnectionActionsMenu(firstConn, connections, menu);
		}
		menu.addSeparator();
	}

	// Adds nothing unless exactly one connection is selected. The folder items resolve the
	// connection directory only when clicked.
	private static void addConnectionActionsMenu(SalesforceConnection firstConn, List<SalesforceConnection> connections, MenuBuilder menu) {
		if (connections.size() == 1) {
			MenuBuilder actionsMenu = menu.addMenu("Actions");
			actionsMenu.addItem("Open Connection Folder",
					() -> Utils.openWithDefaultApp(WorkspaceManager.instance.getConnectionDir(firstConn)));

			actionsMenu.addItem("Copy Connection Folder",
					() -> Utils.copyToClipboard(WorkspaceManager.instance.getConnectionDir(firstConn)));

			// The access check is given a NullProgressMonitor, so it reports no progress.
			actionsMenu.addItem("Check Metadata Api Access",
					() -> ConnectionService.INSTANCE.checkMetadataApiAccess(firstConn, new NullProgressMonitor()));

			actionsMenu.addItem("Clear Connection Objects Cache", () -> clearConnectionObjectsCache(firstConn));
			actionsMenu.addItem("Clear Connection Metadata Cache", () -> clearConnectionMetadataCache(firstConn));
		}
	}

	// Builds the New submenu. Connection creation items go into their own nested submenu, followed
	// by editors bound to firstConn and New Resource.
	public static void addConnectionNewMenu(SalesforceConnection firstConn, MenuBuilder menu) {
		MenuBuilder newMenu = menu.addMenu("New");
		addNewConnectionItems(newMenu, true);
		
		newMenu.addSeparator();
		addNewEditorsMenu(newMenu, firstConn);
		newMenu.addSeparator();
		newMenu.addItem("New Resource", () -> actions.openNewResource());
	}

	// Fixed setup pages come first, then one item per URL held by UrlStore when the menu is built,
	// each opened against this connection, then Manage Urls.
	private static void addSalesforceUiMenu(SalesforceConnection firstConn, MenuBuilder menu) {
		MenuBuilder openUiMenu = menu.addMenu("Open Salesforce UI");
		openUiMenu.addItem("Home Page", () -> actions.openHomePage(firstConn));
		openUiMenu.addItem("Setup Page", () -> actions.openSetupHomePage(firstConn));
		openUiMenu.addItem("Custom Objects Page", () -> actions.openCustomObjectsPage(firstConn));
		openUiMenu.addItem("User Details Page", () -> actions.openUserPage(firstConn));
		openUiMenu.addItem("Dev Console", () -> actions.openApexDebugPage(firstConn));
		openUiMenu.addSeparator();
		UrlStore.INSTANCE.getConnectionUrls().forEach(urlEntry -> {
			openUiMenu.addItem(urlEntry.getName(), () -> actions.openUrl(firstConn, urlEntry));
		});

		openUiMenu.addSeparator();
		openUiMenu.addItem("Manage Urls", () -> actions.openUrls());
	}

	// Only scripts listed for this connection are shown. With none, no submenu is created. Each
	// item runs a single script wrapped in a one-element list.
	private static void addSavedScriptsMenu(SalesforceConnection firstConn, MenuBuilder menu) {
		List<SavedScript> scripts = SavedScriptManager.instance.listForConnection(firstConn);
		if (scripts.isEmpty()) {
			return;
		}

		MenuBuilder menu2 = menu.addMenu("Run Saved Scripts");
		for (SavedScript script : scripts) {
			menu2.addItem(script.getName(), () -> actions.runSavedScripts(firstConn, Dtils.listOf(script)));
		}
	}

	// The Tools submenu is built detached and always attached at the end. Some items appear for
	// any number of connections, and others only for one. Compare Custom Labels and Compare Data
	// use the first and second selected connections through firstOrNull and secondOrNull.
	private static void addToolsMenu(SalesforceConnection firstConn, List<SalesforceConnection> connections, MenuBuilder menu) {
		MenuBuilder gotoMenu = new MenuBuilder(new MenuManager("Tools"));
		boolean isSingle = connections.size() == 1;

		gotoMenu.addSeparator();
		if (isSingle) {
			// Most tools open through the same WidgetedEditor command id and differ only in the
			// input object passed as data.
			gotoMenu.addRestrictedItem("Users",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
							new ManageUsersEditorInput(firstConn)));
			gotoMenu.addRestrictedItem("Compare Users",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
							new CompareUsersWidgetModel(firstConn, null)));
			gotoMenu.addRestrictedItem("Roles",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new RolesWidgetModel(firstConn)));

			gotoMenu.addRestrictedItem("Profiles/Permsets",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
							new ManageProsetsEditorInput(firstConn)));
			gotoMenu.addRestrictedItem("Compare/Edit Profiles/Permsets",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new ProsetCompareEditorInput(firstConn, null)));
			gotoMenu.addRestrictedItem("Bulk Assigner",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
							new BulkAssignerInput(firstConn)));
		}
		if (isSingle) {
			gotoMenu.addSeparator();
			gotoMenu.addRestrictedItem("Manage Listviews", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new ListViewsWidgetModel(firstConn, null)));
			gotoMenu.addRestrictedItem("Actions Toggler",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new ActionsTogglerModel(firstConn)));

			gotoMenu.addRestrictedItem("Compare Page Layouts",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
							new ComparePageLayoutsWidgetModel(firstConn, null)));
			gotoMenu.addRestrictedItem("Page Layout Details",
					() -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new PageLayoutDetailsInput(firstConn, null)));

			gotoMenu.addRestrictedItem("Manage Custom Labels", () -> actions.runCustomLabelsQuery(firstConn));
		}
		// This item sits outside the isSingle blocks, so it is offered for any number of selected
		// connections.
		gotoMenu.addRestrictedItem("Compare Custom Labels",
				() -> actions.compareCustomLabels(Dtils.firstOrNull(connections), Dtils.secondOrNull(connections)));
		if (isSingle) {
			gotoMenu.addSeparator();
			gotoMenu.addLicensedItem("Bulk Create Objects", () -> actions.addObject(firstConn));
			gotoMenu.addLicensedItem("Bulk Create Fields", () -> actions.addFields(firstConn, null));
			gotoMenu.addLicensedItem("Bulk Clone Fields", () -> actions.bulkCloneFields(firstConn, null, null));
			gotoMenu.addLicensedItem("Bulk Delete Fields", () -> actions.bulkDeleteFields(firstConn, null, null));
		}
		gotoMenu.addFeatureItem("Schema Describe", () -> actions.describeSchema(firstConn));
		gotoMenu.addFeatureItem("Schema Report", () -> new SchemaReportDialog(Utils.getModalShell(), firstConn).open());

		gotoMenu.addSeparator();
		gotoMenu.addLicensedItem("Compare Data", () -> actions.openWidgetedInput(new CompareDataEditorInput("Compare Data", Dtils.firstOrNull(connections), Dtils.secondOrNull(connections), null)));
		gotoMenu.addRestrictedItem("Field Data Analysis",
				() -> Utils.showView("com.raldefen.realfire.ui.view.fielddataanalysis.FieldDataAnalysisView"));

		gotoMenu.addLicensedItem("Browse Parents/Children", () -> actions.openParentChildBrowserForAll(firstConn));

		if (isSingle) {
			gotoMenu.addSeparator();
			gotoMenu.addLicensedItem("View Metadata", () -> actions.openMetadataComponents(firstConn));
			gotoMenu.addLicensedItem("View Metadata Dependency", () -> actions.showMetadataDependencies(firstConn, null, null));
			// With one connection, Compare Metadata passes null as the second side. With exactly
			// two, the later item compares them, so the two labels never appear together.
			gotoMenu.addLicensedItem("Compare Metadata", () -> actions.compareMetadataConnections(connections.get(0), null));
			gotoMenu.addRestrictedItem("Deployments",
					() -> Utils.showView("com.raldefen.realfire.ui.view.deployments.DeploymentsView"));
			gotoMenu.addLicensedItem("View Deployment Details", () -> actions.openDeploymentRun(firstConn, null));
			gotoMenu.addLicensedItem("View Supported Metadata Types", () -> actions.openMetadataComponentsWidget(firstConn));
		}
		gotoMenu.addFeatureItem("Retrieve (Adhoc)", () -> actions.openDeploymentLog(null));
		gotoMenu.addFeatureItem("Deploy (Adhoc)", () -> actions.openDeploymentFile(null));

		// Debug log tools need one connection and professional plus. Both delete items act on the
		// first connection.
		if (isSingle && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			gotoMenu.addSeparator();
			gotoMenu.addItem("Debug Logs", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new DebugLogsEditorInput(firstConn)));
			gotoMenu.addItem("Stream Debug Logs",
					() -> DebugLogService.instance.openStreamingEditor(firstConn));
			gotoMenu.addItem("Delete ALL Debug Logs", () -> actions.deleteAllDebugLogs(firstConn));
			gotoMenu.addItem("Delete Old Debug Logs", () -> actions.deleteOldDebugLogs(firstConn));
		}

		if (isSingle && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			gotoMenu.addItem("Code Coverage Summary", () -> actions.openWidgetedInput(new CoverageEditorInput(firstConn)));
		}

		// Apex Looper is opened with null inputs and is not bound to the selected connection.
		gotoMenu.addLicensedItem("Apex Looper",
				() -> actions.openWidgetedInput(new ApexLooperEditorInput(null, null)));

		if (connections.size() == 2) {
			gotoMenu.addLicensedItem("Compare Metadata",
					() -> actions.compareMetadataConnections(connections.get(0), connections.get(1)));
		}
		
		if (isSingle) {
			gotoMenu.addSeparator();
			gotoMenu.addLicensedItem("Object Limits", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new ObjectLimitsWidgetModel(firstConn, null)));
			// Org Limits receives the whole connection list even though this block runs only for a
			// single selection.
			gotoMenu.addLicensedItem("Org Limits", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new OrgLimitsWidgetModel(connections, false)));
			gotoMenu.addRestrictedItem("Login History", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new LoginHistoryWidgetModel(firstConn)));
			gotoMenu.addRestrictedItem("Setup Audit History", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new SetupAuditWidgetModel(firstConn)));
			gotoMenu.addRestrictedItem("Email Logs", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
					new EmailLogWidgetModel(firstConn)));
		}
		// Misc Utilities is always added, bound to the first connection.
		gotoMenu.addItem("Misc Utilities", () -> Utils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new MiscUtilitiesEditorInput(firstConn, null)));

		menu.addSubMenu(gotoMenu);
	}
	
	// The cache is deleted only after the user confirms. The connected state is remembered so that
	// only a connection that was connected is reconnected afterwards. The reconnect runs on the
	// calling thread with a NullProgressMonitor.
	private static void clearConnectionObjectsCache(SalesforceConnection connection) {
		if (Utils.askQuestion("Clear Cache?", "Connection cache would contian server information stored locally (like Object details). If you clear the cahce, next time that details are requried, it would be requried to be downloaded from remote server.\n\nAre you sure you want to clear the " + connection.getName() + " connection cache?")) {
			boolean isConnected = connection.isConnected();
			if (isConnected) {
				connection.disconnect();
			}
			WorkspaceManager.instance.deleteCache(connection);
			if (isConnected) {
				connection.connect(new NullProgressMonitor());
			}
		}
	}

	// The disconnect happens before runWithProgress. The directory deletion and any reconnect run
	// inside it, and a connection that was not connected stays disconnected.
	private static void clearConnectionMetadataCache(SalesforceConnection connection) {
		if (Utils.askQuestion("Clear Connection Metadata Cache?",
				"Connection Metadata Cache is local copy of metadata files retrieved from Salesforce server. Deleteting these files will not affect the metadata in the Salesforce server and will be fetched automatically next time Realfire needs those files.\n\nAre you sure you want to clear the ["
						+ connection.getName() + "] connection Metadata Cache?")) {
			boolean isConnected = connection.isConnected();
			if (isConnected) {
				connection.disconnect();
			}

			connection.runWithProgress("Clearing Metadata Cache...", m -> {
				WorkspaceManager.instance.deleteMetadataDir(connection);
				if (isConnected) {
					connection.connect(new NullProgressMonitor());
				}
			});
		}
	}

	// submenu true nests the items under "New Connection"; false adds them directly to the given
	// menu. The six quick commands come in OAuth/credentials pairs per org kind.
	public static void addNewConnectionItems(MenuBuilder menu, boolean submenu) {
		MenuBuilder newConnMenu = submenu ? menu.addMenu("New Connection") : menu;
		newConnMenu.addItem("Production OAuth", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickProdOAuthConnection"));
		newConnMenu.addItem("Production Credentials", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickProdCredConnection"));

		newConnMenu.addSeparator();
		newConnMenu.addItem("Sandbox OAuth", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickSandboxOAuthConnection"));
		newConnMenu.addItem("Sandbox Credentials", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickSandboxCredConnection"));

		newConnMenu.addSeparator();
		newConnMenu.addItem("Devorg OAuth", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickDevorgOAuthConnection"));
		newConnMenu.addItem("Devorg Credentials", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewQuickDevorgCredConnection"));

		newConnMenu.addSeparator();
		newConnMenu.addItem("Add with Options", () -> Utils.executeCommand("com.raldefen.realfire.ui.command.NewConnection"));
		
		newConnMenu.addSeparator();
		newConnMenu.addRestrictedItem("Source Connection", () -> new NewSourceConnectionDialog(Utils.getModalShell()).open());
	}

	// One submenu per connected connection, with its favorites sorted by UI label. On click, the
	// target connection is looked up by the favorite's stored connection name, not taken from the
	// outer loop.
	public static void addFavoriteShortcuts(MenuBuilder menu) {
		ConnectionService.INSTANCE.getConnectedConnections().forEach(v -> {
			MenuBuilder connMenu = menu.addMenu(v.getName());
			FavoritesManager.INSTANCE.getConnectionFavorites(v.getId()).stream().sorted(TypeUtils.compare(ConnectionFavorite::getUILabel)).forEach(fav -> {
				connMenu.addItem(fav.getUILabel(), () -> actions.openObjectEditor(ConnectionService.INSTANCE.findByName(fav.getConnName()), fav.getName()));
			});
		});

		menu.addSeparator();
		menu.addItem("Manage Favorites", () -> actions.openFavorites());
	}

	public static void addRecentObjectsMenu(MenuBuilder menu) {
		// Entries whose connection id no longer resolves are skipped. Each label shows the object
		// and connection name, for example "Account (Prod)".
		List<RecentObjectEntry> recentObjects = RecentObjectsStore.INSTANCE.getRecentEntries(null);
		recentObjects.forEach(v -> {
			SalesforceConnection conn = ConnectionService.INSTANCE.findById(v.getConnectionId());
			if (conn != null) {
				menu.addItem(v.getSobjectName() + " (" + conn.getName() + ")", () -> actions.openObjectEditor(conn, v.getSobjectName()));
			}
		});
	}

	// Unlike menu.addSeparator, this separator carries the MB_ADDITIONS group id.
	private static void addSeparator(MenuBuilder menu) {
		menu.addContribution(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	public static void addEditorFilesMenu(MenuBuilder menu) {
		// Casting null to RfeExecutionEvent selects the execute overload that takes that type.
		menu.addItem("Open Files...", () -> new RealfireOpenLocalFileHandler().execute((RfeExecutionEvent) null));

		MenuBuilder openMenu = menu.addMenu("Open Editor File");
		// One item per editor file found when building, labeled by the bare file name and opened
		// by absolute path.
		EditorFilesService.instance.listEditorFiles().forEach(v -> {
			openMenu.addItem(v.getFile().getName(), () -> Utils.openLocalFile(v.getFile().getAbsolutePath()));
		});

		menu.addSeparator();
		menu.addItem("Open Debug Logs", () -> actions.openDebugLogs());
		menu.addItem("Open Debug Logs with Options", () -> actions.openDebugLogsWithOptions());
		menu.addItem("Open Debug Log from Clipboard", () -> actions.openDebugLogFromClipboard());
		
		menu.addSeparator();
		menu.addItem("Open Package Xmls", () -> actions.openPackageXmls());
	}

	public static void addRecentFilesMenu(MenuBuilder menu) {
		// Only the first page of recent files is used, and files missing on disk at build time are
		// left out. The label is the full stored path.
		List<RecentFileItem> files = RecentFilesManager.INSTANCE.getFirstPage();
		files.forEach(v -> {
			if (new File(v.getFile()).exists()) {
				menu.addItem(v.getFile(), () -> RecentFilesManager.INSTANCE.openPath(v.getFile()));
			}
		});
	}

	// All three editor items are bound to firstConn. The CSV and package XML items are independent
	// of the connection.
	public static void addNewEditorsMenu(MenuBuilder menu, SalesforceConnection firstConn) {
		menu.addItem("New Query Editor", () -> actions.newQueryEditor(firstConn));
		menu.addItem("New Apex Editor", () -> actions.newApexEditor(firstConn));
		menu.addItem("New Rest Explorer", () -> actions.newRestExplorer(firstConn));
		menu.addFeatureItem("New CSV File", () -> actions.newCsvFile());
		menu.addLicensedItem("New Package Xml", () -> actions.openNewPackageXml());
	}

	public static void addRecentMetadataMenu(MenuBuilder menu) {
		List<RecentMetadataEntry> records = RecentMetadataStore.INSTANCE.getRecentEntries(null);
		records.forEach(record -> {
			SalesforceConnection conn = ConnectionService.INSTANCE.findById(record.getConnectionId());
			if (conn != null) {
				// Entries with an unknown connection id are skipped. Clicking fetches the one
				// recorded file name and opens it, passing false for both flags.
				menu.addItem(record.getFileName() + " (" + conn.getName() + ")", () -> actions.fetchAndOpenMetadataFiles(conn, Dtils.listOf(record.getFileName()), false, false));
			}
		});
	}
	
	public static void addRefreshIntervalMenu(final ActionToolbar toolBar, MenuBuilder menu) {
		// The Stop item appears only while auto-refresh is running, and its label shows the
		// current interval.
		if (toolBar.isAutoRefreshing()) {
			menu.addItem("Stop (Refreshing " + toolBar.getRefreshSeconds() + " secs)", () -> toolBar.stopAutoRefresh());
			menu.addSeparator();
		}
		// Intervals are passed in seconds, so "Refresh every 2 Minutes" passes 120.
		menu.addItem("Refresh every 5 Seconds", () -> toolBar.startAutoRefresh(5));
		menu.addItem("Refresh every 10 Seconds", () -> toolBar.startAutoRefresh(10));
		menu.addItem("Refresh every 15 Seconds", () -> toolBar.startAutoRefresh(15));
		menu.addItem("Refresh every 30 Seconds", () -> toolBar.startAutoRefresh(30));
		menu.addItem("Refresh every 60 Seconds", () -> toolBar.startAutoRefresh(60));
		menu.addItem("Refresh every 2 Minutes", () -> toolBar.startAutoRefresh(120));
		menu.addItem("Refresh every 5 Minutes", () -> toolBar.startAutoRefresh(300));
	}

	public static void addSavedScriptsRunMenu(MenuBuilder menu) {
		List<SavedScript> scripts = SavedScriptManager.instance.getAllScripts();
		for (SavedScript script : scripts) {
			// One submenu per script. The no-op "Execute In" item acts as a heading above the
			// connection entries.
			menu.addConfiguredMenu(script.getName(), null, m -> {
				m.addNoOpItem("Execute In");
				m.addSeparator();

				// Script connection names are lowercased for a case-insensitive match. An empty
				// list allows every connection, so a script listing "Prod" appears under a
				// connection named "PROD" only.
				List<String> connNames = Utils.toLowerCaseList(script.getConnections());
				ConnectionService.INSTANCE.sortConnections().forEach(conn -> {
					if (connNames.isEmpty() || connNames.contains(conn.getName().toLowerCase())) {
						m.addItem(conn.getName(), () -> actions.runSavedScripts(conn, Dtils.listOf(script)));
					}
				});
			});
		}
	
	}

	public static void addSfsqlFilesMenu(MenuBuilder menu) {
		// Only editor files named with .sfsql are listed, sorted by name, followed by a New Query
		// Editor item with no connection.
		EditorFilesService.instance.listEditorFiles().stream().filter(v -> v.getName().endsWith(".sfsql"))
				.sorted(TypeUtils.compare(EditorFileEntry::getName)).forEach(v -> {
					menu.addItem(v.getFile().getName(), () -> Utils.openLocalFile(v.getFile().getAbsolutePath()));
				});

		menu.addSeparator();
		menu.addItem("New Query Editor", () -> actions.newQueryEditor(null));
	}

	public static void addApexFilesMenu(MenuBuilder menu) {
		// The same as the .sfsql menu, but for .apex files, ending with a New Apex Editor item
		// that has no connection.
		EditorFilesService.instance.listEditorFiles().stream().filter(v -> v.getName().endsWith(".apex"))
				.sorted(TypeUtils.compare(EditorFileEntry::getName)).forEach(v -> {
					menu.addItem(v.getFile().getName(), () -> Utils.openLocalFile(v.getFile().getAbsolutePath()));
				});

		menu.addSeparator();
		menu.addItem("New Apex Editor", () -> actions.newApexEditor(null));
	}
}
