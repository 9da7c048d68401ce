/*
 * Drives a workbench tree view of connections and their objects, fields, favorites and metadata
 * files, and keeps it in step with events from the rest of the program. The full constructor
 * builds the menu actions, hooks a part listener for editor linking and subscribes handlers to
 * connection, entity, object-list, metadata and favorites events. createPartControl later builds
 * the filtered tree, the content and label provider, drag support and menus, and loads the
 * connection list in a background job. Handlers map each event payload to a tree entity through
 * the shared connection resolver, clear cached labels or details, and refresh or update that node,
 * mostly on the UI thread. A static field holds the last fully built view for getDefault, and
 * dispose drops the listener and all subscriptions.
 */
package com.raldefen.realfire.ui.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.ConnectionDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.ObjectSettingsDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.connectionmanager.ManageConnectionsInput;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.PartListenerAdapter;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionResolver;
import com.raldefen.realfire.internal.view.explorer.ExplorerDragListener;
import com.raldefen.realfire.internal.view.explorer.ExplorerFilteredTree;
import com.raldefen.realfire.internal.view.explorer.ExplorerLabelProvider;
import com.raldefen.realfire.internal.view.explorer.ExplorerMetadataSettingsDialog;
import com.raldefen.realfire.internal.view.explorer.ExplorerPatternFilter;
import com.raldefen.realfire.internal.view.explorer.MetadataFileRefresh;
import com.raldefen.realfire.internal.view.explorer.SearchSettingsDialog;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFields;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataMetaXmlFile;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjects;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentFields;
import com.raldefen.realfire.ui.editor.objecteditor.ObjectEditorInput;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPartReference;

public class ExplorerView extends RfeViewPart {

	/**
	 * Set by the full constructor and returned by getDefault; when no view has been built yet,
	 * getDefault fills it with a light instance that only has a label provider.
	 */
	private static ExplorerView instance = null;

	public static final String ID = "com.raldefen.ui.view.ExplorerView";

	/**
	 * Assigned only in createPartControl, so every handler that touches it relies on the part
	 * control having been created.
	 */
	private TreeViewer viewer;
	private Action actionCollapseAll;

	/**
	 * Its checked state gates handleSelection; it is restored from and saved to the
	 * explorer.linkEditorEnabled preference.
	 */
	private Action actionLinkEditor;

	/**
	 * Serves as both content and label provider of the viewer; the warm-up constructor creates one
	 * that has no viewer.
	 */
	private ExplorerLabelProvider dataProvider = null;

	private Action actionFilterObjects;

	/**
	 * Style type filter restricted to object/field 
	 */
	private Action actionStyleLabel;
	private Action actionStyleApi;
	private Action actionStyleLabelApi;
	private Action actionStyleApiLabel;

	/**
	 * These stay null on the free license, because addStatsMenuItems returns before creating them;
	 * initializeViewMenu adds them only for professional-plus licenses.
	 */
	private Action statsNone;
	private Action statsLong;
	private Action statsShort;
	
	/**
	 * Information popup created in createPartControl with a size of 300 by 150.
	 */
	private DefaultInformationControl control = null;

	private Menu menu;

	private MenuManager mgr;

	/**
	 * Collects every subscription made in the constructor so dispose can drop them together.
	 */
	private Subscriptions							subs				= new Subscriptions();

	/**
	 * Shared resolver that maps connections, file names, relative paths and other payloads to tree
	 * entities; setConnectionsInput resets it before reloading the input.
	 */
	private ExplorerConnectionResolver				service				= ExplorerConnectionResolver.INSTANCE;

	/**
	 * Kept so dispose can remove the same listener from the part service.
	 */
	private PartListenerAdapter						partListener;

	/**
	 * Wraps the viewer with its filter box; kept so a change of search settings can reapply the
	 * filter.
	 */
	private ExplorerFilteredTree filteredTree;

	/**
	 * Default instance has to remain - eclipse will use during creation
	 */
	public ExplorerView() {
		// Takes the full setup path with isWarmingUp false.
		this(false);
	}

	/**
	 * With isWarmingUp true only a viewer-less label provider is made and nothing is registered or
	 * subscribed, which is what getDefault relies on; otherwise the instance registers the part
	 * listener, builds actions, becomes the static instance and subscribes its handlers.
	 */
	private ExplorerView(boolean isWarmingUp) {
		if (isWarmingUp) {
			this.dataProvider = new ExplorerLabelProvider();
			return;
		}
		// The listener reaches handleSelection, which reads actionLinkEditor, so createActions
		// must have run before any editor becomes visible.
		registerForSelection();

		this.createActions();

		instance = this;

		// A bulk change of connections resets the resolver and replaces the whole tree input.
		subs.subscribe(EventType.Connections_Updated, (e) -> setConnectionsInput());

		// Each of these payloads is cast to a connection, so publishers of these event types must
		// send one.
		subs.subscribe(EventType.Connection_Added, (e) -> handleConnectionAdded((SalesforceConnection) e.getData()));
		subs.subscribe(EventType.Connection_Updated, (e) -> handleConnectionUpdated((SalesforceConnection) e.getData()));
		// A rename reuses the update path, which clears the node's cached label and redraws it.
		subs.subscribe(EventType.Connection_Renamed, (e) -> handleConnectionUpdated((SalesforceConnection) e.getData()));
		subs.subscribe(EventType.Connection_Removed, (e) -> handleConnectionRemoved((SalesforceConnection) e.getData()));
		subs.subscribe(EventType.Connection_Disconnected, (e) -> handleConnectionDisconnected((SalesforceConnection) e.getData()));
		subs.subscribe(EventType.Connection_Connected, (e) -> handleConnectionConnected((SalesforceConnection) e.getData()));

		// Stats changes only redraw the connection node's label, without reloading its children.
		subs.subscribe(EventType.Connection_StatsUpdated, e -> updateConnection((SalesforceConnection) e.getData()));
		subs.subscribe(EventType.Entity_Refreshed, e -> handleEntityRefreshed(e));
		subs.subscribe(EventType.Entity_Updated, e -> handleEntityUpdated(e));

		subs.subscribe(EventType.SobjectList_Refreshed, this::handleSobjectListRefreshed);
		subs.subscribe(EventType.Sobject_Refreshed, this::handleSobjectRefreshed);
		subs.subscribe(EventType.MetadataFile_Refreshed, this::handleMetadataFileRefreshed);
		subs.subscribe(EventType.MetadataList_Refreshed, this::handleMetadataListRefreshed);

		subs.subscribe(EventType.Favorites_Refreshed, this::handleFavoritesRefreshed);

		// These let other components drive the tree directly, with an explorer entity or an editor
		// input as payload.
		subs.subscribe(EventType.Explorer_EntityUpdate, e -> refreshEntity((ExplorerBase) e.getData()));
		subs.subscribe(EventType.Explorer_Expand, e -> toggleEntityExpanded((ExplorerBase) e.getData()));
		subs.subscribe(EventType.Explorer_Selection, e -> handleSelection(e.getData()));


	}

	/**
	 * Add selection listener for link editor
	 */
	private void registerForSelection() {
		// Only editor references are acted on; views becoming visible are ignored, and the
		// editor's input is what gets linked.
		this.partListener = new PartListenerAdapter() {
			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				if (partRef instanceof IEditorReference) {
					Dtils.runQuietly(
						() -> handleSelection(((IEditorReference) partRef).getEditorInput())
					);
				} 
			}
		};

		Utils.getActiveWindow().getPartService().addPartListener(partListener);
	}


	/**
	 * Returns at once unless link editor is checked. An object editor input is mapped to the
	 * object node of its connection through the connection's summary for that object name; when
	 * the input has a workspace-relative path, the lookup by that path replaces whatever the
	 * object lookup found. A null result leaves the selection unchanged.
	 */
	final void handleSelection(Object obj) {
		if (!actionLinkEditor.isChecked()) {
			return;
		}

		ExplorerBase entity = null;

		if (obj instanceof ObjectEditorInput) {
			ObjectEditorInput ei = ((ObjectEditorInput) obj);
			ExplorerConnection conn = service.findConnection(ei.getConnection());
			if (conn != null) {
				entity = conn.getExplorerEntity(conn.getConnection().getSobjectSummary(ei.getObject().getName()));
			}
		}

		String relPath = Utils.getRelativePath((IEditorInput) obj);
		if (relPath != null) {
			entity = service.findEntityById(relPath);
		}

		selectEntity(entity);

	}

	/**
	 * Expands the node one level and selects it with reveal set, so it scrolls into view; null is
	 * ignored.
	 */
	private void selectEntity(ExplorerBase entity) {
		if (entity != null) {
			this.viewer.expandToLevel(entity, 1);
			this.viewer.setSelection(new StructuredSelection(entity), true);
		}
	}

	/**
	 * Called when some file of connection is refreshed
	 * @param e
	 */
	private void handleMetadataFileRefreshed(Event2 e) {
		// Each changed file name is looked up under the connection node; every file node found
		// drops its cached label and is refreshed, which through refreshEntity also refreshes its
		// -meta.xml or main file counterpart.
		MetadataFileRefresh rd = (MetadataFileRefresh) e.getData();

		// Returns early when no connection is given or the file list is blank.
		if (rd.getConnection() == null || Dtils.isBlank(rd.getFileNames())) {
			return;
		}

		ExplorerConnection conn = (ExplorerConnection) service.findEntity(rd.getConnection());

		for (String file: rd.getFileNames()) {
			ExplorerMetadataFile ef = (ExplorerMetadataFile) conn.getExplorerEntity(file);
			if (ef != null) {
				ef.clearLabel();
				refreshEntity(ef);
			}
		}
	}

	/**
	 * Called when metadata list is refreshed. Refreshes associated folders
	 * @param e
	 */
	private void handleMetadataListRefreshed(Event2 e) {
		MetadataListResult result = (MetadataListResult) e.getData();

		if (result.getConnection() == null) {
			return;
		}

		ExplorerConnection conn = (ExplorerConnection) service.findEntity(result.getConnection());

		// Used as a set of folder keys, so a folder shared by many components is reloaded only
		// once.
		Map<String, Boolean> folders = new StringMap<>();

		((List<MetadataResource>) (List) result.getComponents()).forEach(r -> folders.put(getMetadataListKey(r), true));

		// Each folder node found has its details cleared and fetched again with a progress monitor
		// that reports nothing; folders not present in the tree are skipped.
		folders.keySet().forEach(folder -> {
			ExplorerBase fentity = conn.getExplorerEntity(folder);
			if (fentity != null) {
				fentity.clearDetails(new NullProgressMonitor());
				fentity.fetchDetails(new NullProgressMonitor());
			}
		});
	}

	/**
	 * Key is the type's folder alone, or folder/parent when the resource has a parent; for example
	 * a type folder of reports with parent Sales gives reports/Sales.
	 */
	private String getMetadataListKey(MetadataResource r) {
		return Dtils.isBlank(r.getParent()) ? r.getType().getFolder() : (r.getType().getFolder() + "/" + r.getParent());
	}


	/**
	 * Flips expansion by one level on the UI thread; null is ignored.
	 */
	private void toggleEntityExpanded(ExplorerBase data) {
		if (data == null) {
			return;
		}

		Utils.runInUiThread(() -> {
			if (this.viewer.getExpandedState(data)) {
				this.viewer.collapseToLevel(data, 1);
			} else {
				this.viewer.expandToLevel(data, 1);
			}
		});
	}

	/**
	 * The resolver is kept in step with the connection list before the whole tree is redrawn on
	 * the UI thread.
	 */
	private void handleConnectionRemoved(SalesforceConnection c) {
		this.service.unregister(c);
		Utils.runInUiThread(() -> this.viewer.refresh());
	}

	/**
	 * Same order as removal: register with the resolver, then refresh the whole tree on the UI
	 * thread.
	 */
	private void handleConnectionAdded(SalesforceConnection c) {
		this.service.register(c);
		Utils.runInUiThread(() -> this.viewer.refresh());
	}

	/**
	 * Loads the connection node's details inside the connection's progress task and then redraws
	 * the node; the task's own monitor is not passed on, a silent one is used instead.
	 */
	private void handleConnectionConnected(SalesforceConnection c) {
		ExplorerBase entity = this.service.findEntity(c);
		if (entity != null) {
			c.runWithProgress("Initializing Connection Details...", (pm) -> {
				entity.refreshDetails(new NullProgressMonitor());
				refreshEntity(entity);
			});

		}
	}

	private void handleConnectionUpdated(SalesforceConnection c) {
		this.updateEntity(this.service.findEntity(c));
	}

	/**
	 * Collapsing all levels and clearing cached details lets the refreshed node show no stale
	 * children.
	 */
	private void handleConnectionDisconnected(SalesforceConnection c) {
		ExplorerBase entity = this.service.findEntity(c);
		if (entity != null) {
			Utils.runInUiThread(() -> this.viewer.collapseToLevel(entity, TreeViewer.ALL_LEVELS));
			entity.clearDetails(new NullProgressMonitor());
			Utils.runInUiThread(() -> refreshEntity(entity));
		}
	}

	/**
	 * Connection payloads are skipped here because connection changes arrive through the dedicated
	 * connection events.
	 */
	private void handleEntityUpdated(Event2 e) {
		if (e.getData() instanceof SalesforceConnection) {
			return;
		}

		ExplorerBase entity = this.service.findEntity(e.getData());
		if (entity != null) {
			Utils.runInUiThread(() -> this.updateEntity(entity));
		}
	}

	/**
	 * Same filter as handleEntityUpdated, but the node is refreshed rather than only updated.
	 */
	private void handleEntityRefreshed(Event2 e) {
		if (e.getData() instanceof SalesforceConnection) {
			return;
		}

		ExplorerBase entity = this.service.findEntity(e.getData());
		if (entity != null) {
			Utils.runInUiThread(() -> refreshEntity(entity));
		}
	}

	@Override
	public void dispose() {

		// Removing the listener and subscriptions before the base disposal keeps later events from
		// reaching a disposed viewer.
		if (partListener != null) {
			Utils.getActiveWindow().getPartService().removePartListener(partListener);
		}
		this.subs.unsubscribe();

		super.dispose();
	}

	/**
	 * Returns the last fully built view, or lazily makes a warm-up instance whose viewer and
	 * actions are null and whose only usable state is its label provider.
	 */
	public static ExplorerView getDefault() {
		if (instance == null) {
			instance = new ExplorerView(true);
		}
		return instance;
	}

	@Override
	public void createPartControl(Composite parent) {

		// The pattern filter needs the view now and the tree later, and the tree exists only after
		// the filtered tree is built.
		ExplorerPatternFilter patternFilter = new ExplorerPatternFilter(this);
		this.filteredTree = new ExplorerFilteredTree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI, patternFilter, true);

		this.viewer = this.filteredTree.getViewer();

		patternFilter.setTree(this.viewer.getTree());

		// Replaces any warm-up provider with one bound to the real viewer.
		this.dataProvider = new ExplorerLabelProvider(this.viewer);

		this.viewer.setContentProvider(this.dataProvider);
		this.viewer.setLabelProvider(this.dataProvider);
		// Publishes the tree selection to the workbench.
		this.getSite().setSelectionProvider(viewer);

		// Dragged items are offered as plain text for copy drops only.
		this.viewer.addDragSupport(DND.DROP_COPY, new Transfer[] { TextTransfer.getInstance() },
			new ExplorerDragListener(viewer));


		viewer.getTree().addMouseListener(Utils.createMouseAdapter((mouse) -> {

			//if nothing is selected and clicking on empty area, propose new connection
			if (getSelectedObject() == null) {
				new ConnectionDialog(Utils.getModalShell(), false).open();
			}
		}));

		this.initializeViewToolBar();
		this.initializeViewMenu();

		this.createPopupMenu();

		// Created once per part control and sized to 300 by 150.
		this.control = new DefaultInformationControl(getViewSite().getShell());
		this.control.setSize(300, 150);

		// Connections load in a background job; setInput itself is sent to the UI thread.
		Utils.createJob("Initializing Connections...", (pm) -> setConnectionsInput());
	}

	private void setConnectionsInput() {
		// Resetting first drops entity mappings built for the previous input.
		ExplorerConnectionResolver.INSTANCE.reset();
		Utils.runInUiThread(() -> this.viewer.setInput(ConnectionService.INSTANCE.getConnections()));
	}

	private void createActions() {
		this.actionCollapseAll = Utils.createImageAction("Collapse All", "icons2/collapseall.png;icons2/collapseall_dark.png", () -> {
			this.viewer.collapseAll();
		});

		this.actionFilterObjects = Utils.createAction("Object Settings", this::openObjectSettings);

		// Toggling stores the checked state, so the next session restores it through the
		// preference read below.
		this.actionLinkEditor = Utils.createImageAction("Link Editor", "link-editor.gif", () -> {
			linkEditor();
			Preferences.setBoolean("explorer.linkEditorEnabled", this.actionLinkEditor.isChecked());
		});

		//initialize link
		this.actionLinkEditor.setChecked(Preferences.getBoolean("explorer.linkEditorEnabled", false));


		// Label style actions are always created; stats actions depend on the license.
		this.addStyleMenuItems();
		this.addStatsMenuItems();
	}

	private void addStatsMenuItems() {

		// On the free license the stored stats style is forced to none and no actions are made.
		if (LicenseFeatures.INSTANCE.isFree()) {
			Preferences.setExplorerStatsStyle(StatsStyleType.none);
			return;
		}
		
		this.statsNone = Utils.createStyledAction("No Stats", 8, () -> updateStatsStyle(StatsStyleType.none));
		this.statsLong = Utils.createStyledAction("Show Stats (Long)", 8, () -> updateStatsStyle(StatsStyleType.longform));
		this.statsShort = Utils.createStyledAction("Show Stats (Short)", 8, () -> updateStatsStyle(StatsStyleType.shortform));

		// Exactly one action is checked: none and shortform map to their own actions, and any
		// other value, longform included, checks the long action.
		StatsStyleType st = Preferences.getExplorerStatsStyle();
		if (st == StatsStyleType.none) {
			this.statsNone.setChecked(true);
		} else if (st ==  StatsStyleType.shortform) {
			this.statsShort.setChecked(true);
		} else {
			this.statsLong.setChecked(true);
		}
	}

	private void addStyleMenuItems() {

		this.actionStyleApi = Utils.createStyledAction("Style \"Api\"", 8, () -> updateLabelStyle(LabelStyleType.api));
		this.actionStyleApiLabel = Utils.createStyledAction("Style \"Api (Label)\"", 8, () -> updateLabelStyle(LabelStyleType.api_label));
		this.actionStyleLabel = Utils.createStyledAction("Style \"Label\"", 8, () -> updateLabelStyle(LabelStyleType.label));
		this.actionStyleLabelApi = Utils.createStyledAction("Style \"Label (Api)\"", 8, () -> updateLabelStyle(LabelStyleType.label_api));

		// Checks the action matching the stored style; label is the fallback for any value not
		// matched, label itself included.
		LabelStyleType ls = Preferences.getExplorerLabelStyle();

		if (ls == LabelStyleType.api) {
			this.actionStyleApi.setChecked(true);
		} else if (ls == LabelStyleType.api_label) {
			this.actionStyleApiLabel.setChecked(true);
		} else if (ls == LabelStyleType.label_api) {
			this.actionStyleLabelApi.setChecked(true);
		} else {
			this.actionStyleLabel.setChecked(true);
		}
	}
	
	private void openSearchSettings() {
		SearchSettingsDialog dlg = new SearchSettingsDialog(Utils.getModalShell(), Preferences.getExplorerSearchSettings());
		
		// Cancelling leaves settings untouched; on OK the new settings are stored and the tree
		// filter is reapplied.
		if (!Utils.isOk(dlg.open())) {
			return;
		}
		
		Preferences.setExplorerSearchSettings(dlg.getSettings());
		this.filteredTree.refreshFilter();
	}

	private void openObjectSettings() {
		ObjectSettingsDialog dlg = new ObjectSettingsDialog(Utils.getModalShell(), Preferences.getExplorerObjectSettings());
		// On OK the new settings are stored and object lists of connected connections are
		// reloaded.
		if (!Utils.isOk(dlg.open())) {
			return;
		}

		Preferences.setExplorerObjectSettings(dlg.getSettings());
		this.refreshObjects();
	}

	private void updateStatsStyle(StatsStyleType style) {
		// A repeat of the current style, or any change on the free license, is ignored.
		if (Preferences.getExplorerStatsStyle() == style || LicenseFeatures.INSTANCE.isFree()) {
			return;
		}
		Preferences.setExplorerStatsStyle(style);
		// Relabels favorites, object, field and metadata nodes; no sort types are passed, since
		// stats do not change names.
		this.refreshLabels(Dtils.listOf(ExplorerFavorites.class, ExplorerObjects.class, ExplorerObject.class, ExplorerFields.class, ExplorerParentFields.class, ExplorerChildFields.class, ExplorerMetadataBase.class), null);
	}

	private void updateLabelStyle(LabelStyleType style) {
		if (Preferences.getExplorerLabelStyle() == style) {
			return;
		}
		Preferences.setObjectDisplayStyle(style);
		// Relabels object and field nodes and then sorts the object and field list nodes.
		this.refreshLabels(Dtils.listOf(ExplorerObject.class, ExplorerField.class), Dtils.listOf(ExplorerObjects.class, ExplorerFields.class));
	}

	private void refreshObjects() {
		Utils.createJob("Reloading Objects...", (pm) -> {
			// Runs in a background job and reloads object lists of connected connections only.
			this.service.listConnections().stream().filter(p -> p.getConnection().isConnected()).forEach(p -> p.getObjects().refreshDetails(pm));
		});
	}

	private void refreshMetadataList() {
		Utils.createJob("Reloading Metadata List...", (pm) -> {
			this.service.listConnections().stream().filter(p -> p.getConnection().isConnected()).forEach(p -> {
				// Connections without a metadata node are skipped.
				if (p.getMetadata() != null) {
					p.getMetadata().refreshDetails(pm);
				}
			});
		});
	}

	/**
	 * Inside one job, each connected connection clears the labels of the given node types and then
	 * sorts the given list types, in that order.
	 */
	private void refreshLabels(List<Class> types, List<Class> sortTypes) {
		Utils.createJob("Reloading Labels...", (pm) -> {
			this.service.listConnections().stream().filter(p -> p.getConnection().isConnected()).forEach(p -> {
				p.clearLabels(types, pm);
				p.sort(sortTypes, pm);
			});
		});
	}

	protected void linkEditor() {
	}


	/**
	 * Disconnects and redraws the connection's row; a null property list tells the viewer to
	 * update every label aspect.
	 */
	protected void logout(SalesforceConnection connection) {
		connection.disconnect();
		this.viewer.update(connection, null);
	}


	private void initializeViewToolBar() {
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();

		// First toolbar entry carries a menu filled with new-connection items; the second opens
		// the connection manager input.
		Utils.addMenuAction(
			toolBarManager, 
			null, 
			"icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png",
			"Add new Connection", 
			null, 
			(mgr) -> {
				ExplorerContextMenus.addNewConnectionItems(mgr, false);
			}
		);

		toolBarManager.add(
			Utils.createImageAction(null,
				"icons2/manageDataSources.png;icons2/manageDataSources_dark.png",
				() -> {
					ActionsManager.INSTANCE.openWidgetedInput(new ManageConnectionsInput());
			})
		);

		toolBarManager.add(this.actionCollapseAll);
	}

	private void initializeViewMenu() {
		IMenuManager mgr = getViewSite().getActionBars().getMenuManager();

		// Search settings, metadata settings and the stats choices appear only on
		// professional-plus licenses; object settings and the four label styles are always listed.
		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			mgr.add(Utils.createAction("Search Settings", this::openSearchSettings));
		}
		
		mgr.add(this.actionFilterObjects);

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			mgr.add(Utils.createAction("Metadata Settings", this::openMetadataSettings));
		}

		mgr.add(new Separator());

		mgr.add(this.actionStyleApi);
		mgr.add(this.actionStyleApiLabel);
		mgr.add(this.actionStyleLabel);
		mgr.add(this.actionStyleLabelApi);

		mgr.add(new Separator());

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			mgr.add(this.statsNone);
			mgr.add(this.statsShort);
			mgr.add(this.statsLong);
		}

	}

	private void openMetadataSettings() {
		ExplorerMetadataSettingsDialog dlg = new ExplorerMetadataSettingsDialog(Utils.getModalShell(), true, true, Preferences.getExplorerMetadataSettings());

		// On OK the new filters are stored and metadata lists of connected connections are
		// reloaded.
		if (!Utils.isOk(dlg.open())) {
			return;
		}

		Preferences.setExplorerMetadataSettings(dlg.getFilters());
		this.refreshMetadataList();
	}

	@Override
	public void setFocus() {
		Utils.focusControl(viewer.getTree());
	}

	public void connectionsUpdated() {
		// Full refresh that also updates labels of elements already shown.
		this.viewer.refresh(true);
	}

	public void removeConnection(SalesforceConnection connection) {
		// Removes only the connection's row from the viewer; the resolver is not touched here.
		this.viewer.remove(connection);
	}

	private void createPopupMenu() {

		this.mgr = new MenuManager("TreeViewer");
		this.menu = mgr.createContextMenu(viewer.getControl());

		// Contents are cleared each time the menu opens and rebuilt by the listener below.
		mgr.setRemoveAllWhenShown(true);
		mgr.add(this.actionCollapseAll);

		// Atomic holders let the mouse listener and the menu listener share the last click
		// position.
		AtomicInteger mouseX = new AtomicInteger();
		AtomicInteger mouseY = new AtomicInteger();
		viewer.getControl().setMenu(menu);

		// remember the last mouse position so the menu targets the item under the cursor
		viewer.getControl().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {

				// Coordinates are relative to the tree control, which is what getItem expects
				// below.
				mouseX.set(e.x);
				mouseY.set(e.y);
			}
		});

		mgr.addMenuListener((m) -> {
			MenuBuilder mb = new MenuBuilder(m);

			List<Object> selectedElements = Utils.getSelectedElements(this.viewer);

			Object elem = null;
			// The item under the last mouse-up point wins; the first selected element is the
			// fallback when that point is over no item.
			TreeItem item = this.viewer.getTree().getItem(new Point(mouseX.get(), mouseY.get()));
			if (item != null && item.getData() != null) {
				elem = item.getData();
			} else {
				elem = selectedElements.isEmpty() ? null : selectedElements.get(0);
			}

			//if item is not selected or any explorer menu, add at least new connections
			if (elem == null) {
				// With no target, new-connection entries and editor shortcuts with a null
				// connection parameter are added before the shared tree menu.
				ExplorerContextMenus.addConnectionNewMenu(null, mb);
				mb.addSeparator();
				mb.addItem("Open Query Editor", () -> {Utils.executeCommandWithParams("com.raldefen.realfire.ui.command.ShowQueryEditor", "connection", null);});
				mb.addItem("Open Apex Editor", () -> {Utils.executeCommandWithParams("com.raldefen.realfire.ui.command.ShowApexEditor", "connection", null);});
			}

			ExplorerContextMenus.addTreeMenu(this.viewer, mb, elem, selectedElements);
		});			
	}

	public void selectObject(Object object) {
		if (actionLinkEditor == null) {
			return;
		}
		boolean selected = this.actionLinkEditor.isChecked();

	}

	public Object getSelectedObject() {
		// Single selected element or null; the tree's mouse listener uses null to offer a new
		// connection.
		return Utils.getSelectedElement(this.viewer);
	}

	public ExplorerLabelProvider getDataProvider() {
		return dataProvider;
	}


	@Override
	public void showBusy(boolean busy) {
		super.showBusy(busy);
	}

	private void handleSobjectListRefreshed(Event2 e) {
		SobjectsList objList = (SobjectsList) e.getData();

		// A list without a connection triggers a full tree refresh with label updates.
		if (objList == null || objList.getConnection() == null) {
			Utils.runInUiThread(() -> this.viewer.refresh(true));
			return;
		}

		ExplorerConnection ec = (ExplorerConnection) this.service.findEntity(objList.getConnection());

		if (ec != null) {
			// The connection node rebuilds its object list inside the connection's progress task
			// and is then redrawn.
			objList.getConnection().runWithProgress("Reloading Objects List...", (pm) -> {
				ec.reinitObjects(pm);
				this.refreshEntity(ec);
			});
		}

	}

	private void handleSobjectRefreshed(Event2 e) {
		SobjectDetails objD = (SobjectDetails) e.getData();

		if (objD == null || objD.getConnection() == null) {
			return;
		}

		ExplorerConnection ec = (ExplorerConnection) this.service.findEntity(objD.getConnection());

		if (ec != null) {
			// Finds the object node through the connection's summary for that name and reloads its
			// details; a missing connection or node is ignored.
			ExplorerObject obj = (ExplorerObject) ec.getExplorerEntity(objD.getConnection().getSobjectSummary(objD.getName()));
			if (obj != null) {
				obj.refreshDetails(new NullProgressMonitor());
			}
		}
	}

	private void handleFavoritesRefreshed(Event2 e) {
		// Each connected connection's favorites node is force-reloaded in its own background job.
		ConnectionService.INSTANCE.getConnectedConnections().forEach(conn ->  refreshFavorites(getExplorerFavoritesByConnId(conn.getId())));
	}

	private void refreshFavorites(ExplorerFavorites fav) {
		if (fav != null) {
			Utils.createJob("Refreshing Favorites...", (pm) -> fav.forceRefreshDetails(pm));
		}
	}

	/**
	 * Returns null when the id has no connection or the connection has no tree node.
	 */
	private ExplorerFavorites getExplorerFavoritesByConnId(String connId) {
		SalesforceConnection conn = ConnectionService.INSTANCE.findById(connId);
		if (conn == null) {
			return null;
		}

		ExplorerConnection ec = (ExplorerConnection) service.findEntity(conn); 

		if (ec == null) {
			return null;
		}

		return ec.getFavorites();
	}


	/**
	 * Refreshing a file also refreshes its counterpart: a -meta.xml node refreshes its main file,
	 * and other metadata nodes refresh their -meta.xml companion when their type has one; null is
	 * ignored.
	 */
	private void refreshEntity(ExplorerBase entity) {
		if (entity == null) {
			return;
		}

		entity.clearLabel();
		Utils.refreshViewer(this.viewer, entity);

		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			ExplorerBase mf = getMainMetadataFile(entity);
			if (mf != null) {
				mf.clearLabel();
				Utils.refreshViewer(this.viewer, mf);
			}
		} else if (entity instanceof ExplorerMetadataBase) {
			ExplorerBase mfxml = getMetaXmlMetadataFile(entity);
			if (mfxml != null) {
				mfxml.clearLabel();
				Utils.refreshViewer(this.viewer, mfxml);
			}
		}
	}


	/**
	 * For a file classes/Foo.cls whose type has a meta xml this resolves classes/Foo.cls-meta.xml;
	 * a null name, a name already ending in -meta.xml, a type without meta xml or an unknown
	 * connection gives null.
	 */
	private ExplorerBase getMetaXmlMetadataFile(ExplorerBase entity) {
		if (entity instanceof ExplorerMetadataBase) {
			if (this.service.findConnection(entity.getConnection()) != null) {
				String file = ((ExplorerMetadataBase) entity).getFileName();
				if (file != null && !file.endsWith("-meta.xml") && MetadataUtils.getMetadataTypeFromFile(file).isHasMetaXml()) {
					return this.service.findConnection(entity.getConnection()).getExplorerEntity(file + "-meta.xml");
				}
			}
		}

		return null;
	}

	/**
	 * Strips the -meta.xml suffix to reach the main file, so classes/Foo.cls-meta.xml leads to
	 * classes/Foo.cls.
	 */
	private ExplorerBase getMainMetadataFile(ExplorerBase entity) {
		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			String file = ((ExplorerMetadataBase) entity).getFileName();
			return this.service.findConnection(entity.getConnection()).getExplorerEntity(StringUtils.removeEnd(file, "-meta.xml"));

		}
		return null;
	}

	private void updateConnection(SalesforceConnection connection) {
		this.updateEntity(this.service.findEntity(connection));
	}

	/**
	 * Mirrors refreshEntity's pairing of main and -meta.xml files, but goes through updateViewer
	 * for each node; null is ignored.
	 */
	private void updateEntity(ExplorerBase entity) {
		if (entity == null) {
			return;
		}

		entity.clearLabel();
		Utils.updateViewer(this.viewer, entity);

		//find main file and update as well
		if (entity instanceof ExplorerMetadataMetaXmlFile) {
			ExplorerBase mf = getMainMetadataFile(entity);
			if (mf != null) {
				mf.clearLabel();
				Utils.updateViewer(this.viewer, mf);
			}
		} else if (entity instanceof ExplorerMetadataBase) {
			ExplorerBase mfxml = getMetaXmlMetadataFile(entity);
			if (mfxml != null) {
				mfxml.clearLabel();
				Utils.updateViewer(this.viewer, mfxml);
			}
		}

	}

	public TreeViewer getViewer() {
		return viewer;
	}

	/**
	 * Each constant is chosen by the style action whose text matches it, for example api_label by
	 * Style "Api (Label)".
	 */
	public enum LabelStyleType {
		api, api_label, label, label_api
	}

	/**
	 * none is forced on free licenses; shortform and longform are set by the short and long stats
	 * actions.
	 */
	public enum StatsStyleType {
		none, shortform, longform
	}
}
