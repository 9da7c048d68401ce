/*
 * Builds a tabbed Eclipse editor for one Salesforce object on one connection. It shows overview,
 * fields, parent/child relationship and data tabs, and adds record count, search, list view,
 * limits and metadata tabs depending on license checks. init takes the object and connection from
 * the editor input. createPartControl then builds the tabs and finishes by choosing a starting tab
 * through initEditor. The data query and the list view fetch run lazily in initTab when their tab
 * is first selected, guarded by two flags. Event handlers registered in the constructor reload the
 * list view and relationship tables when a matching refresh arrives, and dispose releases them.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.ListViews;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.objecttabs.DataTabWidget;
import com.raldefen.realfire.internal.editor.objecteditor.FieldsEditor;
import com.raldefen.realfire.internal.editor.objecteditor.ObjectDetailsHeader;
import com.raldefen.realfire.internal.editor.objecteditor.RecordCountWidget;
import com.raldefen.realfire.internal.editor.objecteditor.RecordTypesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.PageLayoutsWidget;
import com.raldefen.realfire.internal.editor.objecteditor.TriggersWidget;
import com.raldefen.realfire.internal.editor.objecteditor.ValidationRulesWidget;
import com.raldefen.realfire.internal.editor.objecttabs.RenameListViewDialog;
import com.raldefen.realfire.internal.editor.overview.OverviewPage;
import com.raldefen.realfire.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.realfire.internal.editor.queryeditor.model.ScriptExecutionOptions;
import com.raldefen.realfire.internal.event.Event2;
import com.raldefen.realfire.internal.event.Subscriptions;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsPage;
import com.raldefen.realfire.internal.search.GlobalSearchWidget;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsStore;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.RfeConnectionEditor;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.wb.swt.ResourceManager;

public class ObjectEditorOld extends RfeConnectionEditor {

	/**
	 * Keys are lowercase object names and each value becomes the ftype parameter of the filter
	 * edit page opened by the New list view action, so only objects listed here get that action;
	 * for example "Account" lowercases to "account" and opens "/ui/list/FilterEditPage?ftype=a".
	 */
	private Map<String, String> listViewCodes = Dtils.mapOf("campaign", "0", "account", "a", "lead", "l", "contact", "c",
			"opportunity", "o", "contract", "R", "order", "O", "case", "t", "solution", "f", "product2", "Product2");

	public static final String ID = "com.raldefen.ui.editor.objecteditor.ObjectEditor";

	/**
	 * Holds the two subscriptions made in the constructor; dispose unsubscribes them so refresh
	 * events stop reaching this editor's widgets.
	 */
	private Subscriptions subscriptions = new Subscriptions();

	private ObjectEditorInput input = null;
	/**
	 * Starts as the object from the editor input and is replaced by handleSobjectRefreshed when a
	 * newer description of the same object on the same connection arrives.
	 */
	private SobjectDetails object = null;
	private TabFolderPanel tabFolder;
	private CTabItem tabData;
	private CTabItem tabSearch;
	private CTabItem tbtmParentchild;

	private CTabItem tbtmOverview;
	private CTabItem tabListviews;
	/**
	 * These flags make the data query and the list view fetch run at most once per editor
	 * instance, on the first selection of their tab.
	 */
	private boolean dataInitialized = false;
	private boolean listviewsInitialized = false;

	private DataTabWidget objectEditorDatatab;

	private ConnectionPanel connColor;

	private DatatableViewer<ListView> datatableListviews;

	private DatatableViewer<ParentField> datatableParents;

	private DatatableViewer<ChildField> datatableChildren;

	private FieldsEditor fieldsWidget;
	private CTabItem tabFields;

	private SalesforceConnection conn;

	private GlobalSearchWidget searchWidget;
	private CTabItem tabMetadata;

	/**
	 * Handlers are registered when the editor is constructed; both compare against conn and
	 * object, which are only assigned in init.
	 */
	public ObjectEditorOld() {
		subscriptions.subscribe(EventType.Sobject_Refreshed, this::handleSobjectRefreshed);
		subscriptions.subscribe(EventType.Listviews_Refreshed, this::handleListviewsRefreshed);
	}

	@Override
	public void dispose() {
		// Unsubscribing comes first so no refresh handler posts work against widgets that are
		// being disposed; fieldsWidget is disposed explicitly before the base class disposal.
		subscriptions.unsubscribe();
		UiHelper.disposeControl(fieldsWidget);
		super.dispose();
	}

	/**
	 * Refresh events are published for every connection and object, so only an event for this
	 * connection and this object's name reaches the table, and the update is posted to the UI
	 * thread.
	 */
	private void handleListviewsRefreshed(Event2 event) {
		ListViews views = ((ListViews) event.getData());
		// List view refreshes for other connections or objects are ignored.
		if (!conn.equals(views.getConnection()) || !views.isForSobject(object.getName())) {
			return;
		}
		UiHelper.runInUi(() -> {
			setListviewsInput(views);
			// The table may have become unavailable between posting and running the UI runnable,
			// so its state is checked inside the runnable rather than before posting.
			if (!UiHelper.isUnavailable(datatableListviews)) {
				datatableListviews.refreshAll();
			}
		});
	}

	/**
	 * Accepts only a non-null SobjectDetails payload for this connection and this object's name;
	 * any other payload is ignored. The object field is replaced on the calling thread, then both
	 * relationship tables are reloaded from it on the UI thread, each skipped if it is no longer
	 * available.
	 */
	private void handleSobjectRefreshed(Event2 event) {
		Object data = event.getData();
		if (data == null) {
			return;
		}
		if (!(data instanceof SobjectDetails)) {
			return;
		}
		SobjectDetails details = (SobjectDetails) data;
		if (!conn.equals(details.getConnection())) {
			return;
		}
		if (!details.getName().equals(object.getName())) {
			return;
		}
		this.object = details;
		UiHelper.runInUi(() -> {
			if (!UiHelper.isUnavailable(datatableParents)) {
				datatableParents.setItems(object.getParentFields());
				datatableParents.refreshAll();
			}
			if (!UiHelper.isUnavailable(datatableChildren)) {
				datatableChildren.setItems(object.getChildRelationships());
				datatableChildren.refreshAll();
			}
		});
	}

	/**
	 * Shared by the refresh event handler and refreshListViews; the update is skipped whenever
	 * UiHelper.isUnavailable reports the list view table unusable.
	 */
	private void setListviewsInput(ListViews listviews) {
		if (UiHelper.isUnavailable(datatableListviews)) {
			return;
		}
		datatableListviews.setItems(listviews.getListViews());
	}

	/**
	 * The editor only displays object information, so Save As is disallowed, doSave and doSaveAs
	 * do nothing, and isDirty reports false.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		// The cast requires an ObjectEditorInput; any other input type fails here with a
		// ClassCastException before the site is set.
		this.input = (ObjectEditorInput) input;
		this.object = this.input.getObject();
		this.conn = object.getConnection();
		// Records the object under the connection id as recently opened each time an editor is
		// initialized for it.
		RecentObjectsStore.INSTANCE.add(this.input.getConnection().getId(), this.input.getObject().getName());
		setSite(site);
		setInput(input);
		setPartName(getPartNameInternal());
		setTitleToolTip(getTooltipInternal());
		setTitleImage(ImageProvider.getObjectImage(object));
		// Keeps the explorer view's selection in step with the object this editor shows.
		ExplorerView.getDefault().selectObject(object);
	}

	private String getTooltipInternal() {
		return object.getUILabel() + " - " + input.getConnection().getName();
	}

	private String getPartNameInternal() {
		return object.getName() + " - " + input.getConnection().getName();
	}

	public void selectField(SobjectField field) {
		// The Fields tab is selected first so the field widget is showing when the field inside it
		// gets selected.
		tabFolder.setSelection(tabFields);
		fieldsWidget.selectField(field);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Order matters here: tabs appear in the order they are added, the relationship tables
		// must exist before they are filled, and initEditor runs last because it selects among tab
		// items created above.
		parent.setLayout(UiHelper.createFillLayout());

		this.connColor = new ConnectionPanel(parent, object.getConnection());

		tabFolder = new TabFolderPanel(connColor);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		// lazily initializes the content of the newly selected tab
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				initTab();
			}
		});

		createOverviewTab(tabFolder);

		fieldsWidget = new FieldsEditor(tabFolder, object.getConnection(), object.getName());
		tabFields = tabFolder.addTab("Fields", "field_standard.gif", fieldsWidget);

		createParentChildTabControls(tabFolder);

		// Record Count, Search Data, List Views and Object Limits are only built when the
		// Essential+ check passes, and the four metadata tabs only when the Enterprise check
		// passes.
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			tabFolder.addTab("Record Count", "record_count.png",
					new RecordCountWidget(tabFolder, object.getConnection(), object.getName()));
		}
		createDataTabControls(tabFolder);
		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			createSearchTabControls(tabFolder);
			createListviewsTabControls(tabFolder);
		}

		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			tabFolder.addTab("Object Limits", "class_default_obj.gif",
					new ObjectLimitsPage(tabFolder, conn, object.getName(), false));
		}

		if (LicenseFeatures.INSTANCE.isEnterprise()) {
			tabFolder.addTab("Record Types", "record_type.png", new RecordTypesWidget(tabFolder, conn, object.getName()));
			tabFolder.addTab("Triggers", "inher_co.gif", new TriggersWidget(tabFolder, conn, object.getName()));
			tabFolder.addTab("Validation Rules", "custom_labels_validate.png",
					new ValidationRulesWidget(tabFolder, conn, object.getName()));
			tabFolder.addTab("Page Layouts", "source.gif", new PageLayoutsWidget(tabFolder, conn, object.getName()));
		}

		// createParentChildTabControls always creates both tables, so they can be filled here
		// without a check.
		datatableParents.setItems(object.getParentFields());
		datatableChildren.setItems(object.getChildRelationships());

		if (LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new ObjectDetailsHeader(connColor, object.getConnection(), object);
		}
		// Selecting a field from the input happens before initEditor, which then applies its own
		// tab choice.
		if (input.getField() != null && tabFields != null) {
			selectField(input.getField());
		}
		initEditor();
	}

	private void createOverviewTab(CTabFolder tabFolder) {
		tbtmOverview = new CTabItem(tabFolder, SWT.NONE);
		tbtmOverview.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/overview_obj.gif"));
		tbtmOverview.setText("Overview");

		// The overview page is built right away for this connection and object name.
		OverviewPage overviewWidget = new OverviewPage(tabFolder, object.getConnection(), object.getName());
		tbtmOverview.setControl(overviewWidget);
	}

	private void createDataTabControls(CTabFolder tabFolder) {
		tabData = new CTabItem(tabFolder, SWT.NONE);
		tabData.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/application_view_detail.png"));
		tabData.setText("View Data");

		// The widget is created empty; its query is supplied by initTab on first selection of the
		// View Data tab.
		objectEditorDatatab = new DataTabWidget(tabFolder, object.getConnection(), object.getName());
		tabData.setControl(objectEditorDatatab);
	}

	private void createSearchTabControls(CTabFolder tabFolder) {
		tabSearch = new CTabItem(tabFolder, SWT.NONE);
		tabSearch.setImage(UIResources.getImage("search4.png"));
		tabSearch.setText("Search Data");
		// Search is restricted to this one object by passing a single-element list holding its
		// summary from the connection.
		searchWidget = new GlobalSearchWidget(tabFolder, conn, false, false,
				Dtils.listOf(conn.getSobjectSummary(object.getName())), true);
		tabSearch.setControl(searchWidget);
	}

	private void createListviewsTabControls(CTabFolder tabFolder) {
		tabListviews = new CTabItem(tabFolder, SWT.NONE);
		tabListviews.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/stckframe_obj.gif"));
		tabListviews.setText("List Views");

		SubscribedComposite listviewsHost = new SubscribedComposite(tabFolder, SWT.NONE);
		tabListviews.setControl(listviewsHost);
		// Without the Essential+ check the host shows a message instead of a table and
		// datatableListviews stays null.
		if (!LicenseFeatures.INSTANCE.isEssentialPlus()) {
			new MessagePanel(listviewsHost, "List views feature is available in Essential+ editions");
		} else {
			DataTableBuilder<ListView> listConfig = new DataTableBuilder<>();

			// The table name is the class's canonical name plus a suffix, which keeps it distinct
			// from the parent fields table built from the same prefix.
			listConfig.setName(getClass().getCanonicalName() + "-listviews");
			listConfig.setMenuContributor(this::addListviewMenuItems);
			listConfig.setOpenHandler(this::viewListViewResults);

			// Double-clicking a row goes to viewListViewResults, the same handler as the Execute
			// menu item.
			listConfig.addColumn("Label", ColumnType.text, 275, (value) -> value.getLabel(), (value) -> UIResources.getImage("stckframe_obj.gif"));
			listConfig.addColumn("Developer Name", ColumnType.text, 275, (value) -> value.getDeveloperName());
			listConfig.addColumn("Id", ColumnType.text, 275, (value) -> value.getId());
			datatableListviews = new DatatableViewer<>(listviewsHost, listConfig);
		}
	}

	/**
	 * Builds the list view context menu: New only for objects in listViewCodes, Refresh List Views
	 * forcing a fetch, Copy Soql and View Soql when a row is selected, and Execute for the current
	 * selection.
	 */
	private void addListviewMenuItems(MenuBuilder mgr) {
		mgr.add(new Separator());

		if (listViewCodes.containsKey(object.getName().toLowerCase())) {
			mgr.add(UiHelper.createAction("New", () -> {
				object.getConnection().openUrl("/ui/list/FilterEditPage?ftype=" + listViewCodes.get(object.getName().toLowerCase()));
			}));
		}

		mgr.add(new Separator());

		if (datatableListviews.hasSelection()) {
		}
		mgr.add(new Separator());
		// Passing true forces getListViews to fetch again, unlike the first visit to the tab,
		// which passes false.
		mgr.add(UiHelper.createAction("Refresh List Views", () -> refreshListViews(true)));
		if (datatableListviews.hasSelection()) {
			// Both actions act on the single selected item, whereas Execute passes the whole
			// selection and viewListViewResults then uses its first element.
			mgr.add(UiHelper.createAction("Copy Soql", () -> copySoql(datatableListviews.getSelectedItem())));
			mgr.add(UiHelper.createAction("View Soql", () -> viewSoql(datatableListviews.getSelectedItem())));
		}
		mgr.add(new Separator());
		mgr.add(UiHelper.createAction("Execute", () -> viewListViewResults(datatableListviews.getSelectedItems())));
	}

	private void renameListview(ListView selection) {
		if (selection == null) {
			return;
		}
		new RenameListViewDialog(UiHelper.getShell(), conn, conn.getSobjectSummary(object.getName()), selection).open();
	}

	/**
	 * A null selection does nothing; otherwise the SOQL is fetched under a progress dialog with an
	 * unknown amount of work and the returned text is copied.
	 */
	private void copySoql(ListView selectedListview) {
		if (selectedListview == null) {
			return;
		}
		// The SOQL is fetched under a progress dialog; the copied text is whatever fetchListViewSoql
		// returned.
		String soql = UiHelper.runWithProgress("Fetching Soql", IProgressMonitor.UNKNOWN, monitor -> {
			return object.getConnection().fetchListViewSoql(object.getName(), selectedListview.getId());
		});
		UiHelper.copyText(soql);
	}

	/**
	 * Fetches the SOQL the same way as copySoql and shows it in a text window titled with the list
	 * view's label.
	 */
	private void viewSoql(ListView selectedListview) {
		if (selectedListview == null) {
			return;
		}
		String soql = UiHelper.runWithProgress("Fetching Soql", IProgressMonitor.UNKNOWN, monitor -> {
			return object.getConnection().fetchListViewSoql(object.getName(), selectedListview.getId());
		});
		UiHelper.showText("Soql behind list view '" + selectedListview.getLabel() + "'", soql);
	}

	/**
	 * Only the first selected view is executed, and an empty list does nothing. SOQL fetched from
	 * the server is stored on the ListView, so executing the same view again skips the fetch. The
	 * run is labelled with the view's label and given the view id; any exception is logged rather
	 * than shown.
	 */
	protected void viewListViewResults(List<ListView> listViews) {
		if (listViews.isEmpty()) {
			return;
		}
		ListView view = listViews.get(0);
		try {
			String soql = view.getSoql();
			if (soql == null) {
				soql = object.getConnection().fetchListViewSoql(object.getName(), view.getId());
				view.setSoql(soql);
			}
			ExecutionUtils.runSoqlWithOptions("List view " + view.getLabel(), object.getConnection(), soql, new ScriptExecutionOptions(), view.getId());
		} catch (Exception ex) {
			UiHelper.logError(ex);
		}
	}

	/**
	 * Runs per-tab work for the currently selected tab and then stores a key for it in the
	 * preferences.
	 */
	protected void initTab() {
		CTabItem selection = tabFolder.getSelection();
		if (selection == tabData && !dataInitialized) {
			dataInitialized = true;
			// The query is built from the connection, the object name and two preferences: the
			// preview row limit and which fields to include.
			this.objectEditorDatatab.setData(ExecutionUtils.buildFieldsQuery(object.getConnection(), object.getName(), Preferences.getViewDataPreviewLimit(), Preferences.getViewDataFieldsType()));
		}
		if (selection == tabSearch) {
			searchWidget.setFocus();
		}
		if (selection == tabFields) {
			// Unlike the data and list view tabs, the fields widget's init is called on every
			// selection of the Fields tab, not just the first.
			fieldsWidget.init();
		}
		if (selection == tabListviews) {
			if (!listviewsInitialized) {
				this.listviewsInitialized = true;
				refreshListViews(false);
			}
		}
		// Maps the selection to a stored key; any tab not matched by the chain, such as Search
		// Data or List Views, is stored as "fields".
		String val = null;
		if (selection == tabData) {
			val = "data";
		} else if (selection == tbtmParentchild) {
			val = "parentChild";
		} else if (selection == tabMetadata) {
			val = "recordTypes";
		} else if (selection == tbtmOverview) {
			val = "overview";
		} else {
			val = "fields";
		}
		Preferences.setString("objectDetails.selectedTab", val);
	}

	/**
	 * The fetch runs under a connection progress job with force passed through to getListViews,
	 * and the result is handed to the table on the UI thread.
	 */
	private void refreshListViews(boolean force) {
		conn.runWithProgress("Refreshing List Views", (monitor) -> {
			ListViews views = object.getConnection().getListViews(object.getName(), force, monitor);
			UiHelper.runInUi(() -> {
				setListviewsInput(views);
			});
		});
	}

	/**
	 * The input's tab flags pick View Data or Search Data; otherwise the choice falls through to
	 * the Fields tab. initTab is called explicitly because setSelection on a CTabFolder does not
	 * send a selection event.
	 */
	private void initEditor() {

		if (input.getTab().isViewData()) {
			tabFolder.setSelection(tabData);
		} else if (input.getTab().isSearchData()) {
			tabFolder.setSelection(tabSearch);
		} else {
			String selected = null;
			if ("overview".equalsIgnoreCase(selected)) {
				tabFolder.setSelection(tbtmOverview);
			} else if ("parentChild".equalsIgnoreCase(selected)) {
				tabFolder.setSelection(tbtmParentchild);
			} else if ("data".equalsIgnoreCase(selected)) {
				tabFolder.setSelection(tabData);
			} else {
				tabFolder.setSelection(tabFields);
			}
		}
		initTab();
	}

	private void createParentChildTabControls(CTabFolder tabFolder) {
		tbtmParentchild = new CTabItem(tabFolder, SWT.NONE);
		tbtmParentchild.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/hierarchy_co.png"));
		tbtmParentchild.setText("Parent/Child");

		// The split pane stacks the parent table above the child table, given equal space by the
		// weights set at the end.
		SashForm form = new ResizableSplitPane(tabFolder, SWT.VERTICAL);
		tbtmParentchild.setControl(form);

		DataTableBuilder<ParentField> parentConfig = new DataTableBuilder<>();
		parentConfig.setName(getClass().getCanonicalName() + "-parentfields");
		parentConfig.setOpenHandler(this::viewParentObject);
		parentConfig.addColumn("Parent Field", ColumnType.text, 225, (value) -> value.getRelationshipName(),
				(value) -> ImageProvider.getObjectImage(value));
		parentConfig.addColumn("Parent Object", ColumnType.text, 200, (value) -> value.getObjectName());
		parentConfig.addColumn("Relationship Type", ColumnType.text, 275, (value) -> value.getRelationshipType());
		parentConfig.addColumn("Master/Detail Level", ColumnType.text, 275, (value) -> value.getMasterDetailLevel());
		// Custom status is read from the parent object's name suffix: "Invoice__c" shows true and
		// "Account" shows false.
		parentConfig.addColumn("Custom Object", ColumnType.text, 275,
				(value) -> value.getObjectName().endsWith("__c") || value.getObjectName().endsWith("__b"));
		datatableParents = new DatatableViewer<>(form, parentConfig);

		DataTableBuilder<ChildField> childConfig = new DataTableBuilder<>();
		childConfig.setName("objecteditor-childfields");
		childConfig.setOpenHandler(this::viewChildObject);
		childConfig.addColumn("Child Field", ColumnType.text, 225, (value) -> value.getRelationshipName(),
				(value) -> ImageProvider.getObjectImage(value));
		childConfig.addColumn("Child Object", ColumnType.text, 200, (value) -> value.getChildSObject());
		childConfig.addColumn("Child Object Field", ColumnType.text, 275, (value) -> value.getField());

		childConfig.addColumn("Cascade Delete", ColumnType.boolean_, 150, (value) -> value.isCascadeDelete());
		// A child relationship with no resolved child object summary shows "?" rather than a
		// boolean.
		childConfig.addColumn("Custom Object", ColumnType.text, 275, (value) -> {
			SobjectSummary childObject = value.getChildObject();
			if (childObject != null) {
				return UiHelper.displayBoolean(childObject.isCustomDataObject());
			} return "?";
			});

		datatableChildren = new DatatableViewer<>(form, childConfig);

		form.setWeights(new int[] { 1, 1 });
	}

	/**
	 * Opens an editor for the first selected child's object; nothing happens for an empty
	 * selection or when that child has no object summary.
	 */
	protected void viewChildObject(List<ChildField> children) {
		if (children.isEmpty() || children.get(0).getChildObject() == null) {
			return;
		}
		ActionsManager.INSTANCE.openObjectEditor(conn, children.get(0).getChildObject().getName());
	}

	/**
	 * Opens an editor for the first selected parent's object by name on this editor's connection;
	 * an empty selection does nothing.
	 */
	protected void viewParentObject(List<ParentField> parents) {
		if (parents.isEmpty()) {
			return;
		}
		ActionsManager.INSTANCE.openObjectEditor(input.getConnection(), parents.get(0).getObjectName());
	}

	@Override
	public void setFocus() {
		// Focusing the editor reselects its object in the explorer view, wrapped in
		// Dtils.runQuietly.
		Dtils.runQuietly(() -> {
			ExplorerView.getDefault().selectObject(object);
		});
	}

	@Override
	public SalesforceConnection getConnection() {
		return object.getConnection();
	}

	@Override
	public String toString() {
		return "ObjectEditor (" + getPartName() + ")";
	}

	/**
	 * A null tab is ignored. View Data calls initTab to trigger its lazy load, since programmatic
	 * selection sends no event; the Fields branch only selects the tab and does not call initTab.
	 */
	public void setTab(ObjectEditorTab tab) {
		if (tab == null) {
			return;
		}
		if (tab.isViewData()) {
			tabFolder.setSelection(tabData);
			initTab();
		} else if (tab.isFields()) {
			tabFolder.setSelection(tabFields);
		}
	}
}
