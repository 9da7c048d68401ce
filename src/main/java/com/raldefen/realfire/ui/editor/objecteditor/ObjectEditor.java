/*
 * Multi-page editor for one object on a connection, where each tab is a widget added through
 * addPageInternal, which records a label-to-index map and an index-to-(label, widget) map. init
 * reads the object and connection from the input, records the object as recently opened, sets the
 * titles and selects the object in the explorer. createPageContainer wraps the tab area in a
 * connection panel with a header, and createPages adds tabs according to license level and then
 * opens the tab the input asks for. Switching tabs calls init() on Initializable widgets so they
 * load lazily, and dispose disposes the header and every page widget.
 */
package com.raldefen.realfire.ui.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.compareprosets.SecurityPermissionsComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.overview.OverviewPage;
import com.raldefen.realfire.internal.editor.objecteditor.DataPreviewPanel;
import com.raldefen.realfire.internal.editor.objecteditor.FieldsEditor;
import com.raldefen.realfire.internal.listviewmgmt.ListViewsWidget;
import com.raldefen.realfire.internal.editor.objecteditor.ObjectHeaderPanel;
import com.raldefen.realfire.internal.editor.objecteditor.ObjectEditorComposite;
import com.raldefen.realfire.internal.editor.objecteditor.PageLayoutsWidget;
import com.raldefen.realfire.internal.editor.objecteditor.RecordCountPanel;
import com.raldefen.realfire.internal.editor.objecteditor.RecordTypesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.TriggersPanel;
import com.raldefen.realfire.internal.editor.objecteditor.ValidationRulesWidget;
import com.raldefen.realfire.internal.editor.objecteditor.WorkflowRulesWidget;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.reports.objectlimits.ObjectLimitsPage;
import com.raldefen.realfire.internal.search.GlobalSearchWidget;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.recentobjects.RecentObjectsStore;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

public class ObjectEditor extends MultiPageEditorPart implements ConnectionProvider {
	public static final String ID = "com.raldefen.ui.editor.objecteditor.ObjectEditor";

	private ObjectEditorInput input;
	private SobjectDetails object;
	private SalesforceConnection conn;
	/**
	 * Filled by addPageInternal; pageChange uses it to find the widget to initialise, and dispose
	 * uses it to dispose every page.
	 */
	private Map<Integer, Pair<String, Control>> pageToWidgetMap = new HashMap<>();
	/**
	 * Which tabs exist depends on licensing, so page indexes shift; code finds pages by label
	 * through this map rather than by fixed numbers. A repeated label would overwrite the earlier
	 * entry.
	 */
	private Map<String, Integer> labelToPageMap = new HashMap<>();
	private String sobjName;
	private ObjectHeaderPanel summaryWidget;
	private Composite parent;
	private FieldsEditor fieldsWidget;
	private ObjectEditorComposite parentChildWidget;

	public ObjectEditor() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The input must be an ObjectEditorInput, or this cast throws.
		this.input = (ObjectEditorInput) input;
		this.object = this.input.getObject();
		this.sobjName = object.getName();
		this.conn = object.getConnection();

		// Recent objects are recorded by connection id and object name.
		RecentObjectsStore.INSTANCE.add(this.input.getConnection().getId(), this.input.getObject().getName());

		setSite(site);
		setInput(input);
		setPartName(sobjName + " - " + conn.getName());
		setTitleImage(ImageProvider.getSobjectImage(conn.getObjectDetails(sobjName)));
		setTitleToolTip(object.getUILabel() + " - " + conn.getName());
		setTitleImage(ImageProvider.getSobjectImage(object));
		ExplorerView.getDefault().selectObject(object);

		super.init(site, input);
	}

	/**
	 * Keeps the connection panel in parent so that createPages can later give it a zero-margin
	 * layout; the returned holder is where the tab folder goes.
	 */
	protected Composite createPageContainer(Composite parent) {
		ConnectionPanel panel = new ConnectionPanel(parent, conn);
		panel.setLayout(new GridLayout(1, false));

		SubscribedPanel pageHolder = new SubscribedPanel(panel);

		summaryWidget = new ObjectHeaderPanel(panel, conn, object);
		this.parent = panel;
		return pageHolder;
	}

	protected void createPages() {
		CTabFolder container = (CTabFolder) getContainer();

		container.setBorderVisible(true);
		container.setTabPosition(SWT.TOP);
		container.setUnselectedCloseVisible(false);
		container.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		// Overview is always the first tab; the tabs below it depend on LicenseFeatures checks
		// made at creation time.
		addPageInternal("Overview", "icons2/layoutEditorPreview.png;icons2/layoutEditorPreview_dark.png", new OverviewPage(container, conn, sobjName));
		
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			addPageInternal("Docs", "icons2/web_app.png", new ObjectDocsWidget(container, sobjName));
		}
		addPageInternal("Fields", "icons2/codeAssistantField.png", fieldsWidget = new FieldsEditor(container, conn, sobjName));
		addPageInternal("Parent/Child", "icons2/subtypes.png;icons2/subtypes_dark.png", parentChildWidget = new ObjectEditorComposite(container, conn, sobjName));
		addPageInternal("Record Count", "icons2/show_empty_superglobals.png", new RecordCountPanel(container, conn, sobjName));
		addPageInternal("Data", "icons2/DataTables.png", new DataPreviewPanel(container, conn, sobjName));
		
		if (LicenseFeatures.INSTANCE.isLicensed()) {
			addPageInternal("Search", "icons2/dataSchema.png",
					new GlobalSearchWidget(container, conn, false, false, Dtils.listOf(new SobjectSummary[] { conn.getSobjectSummary(sobjName) }), false));
			addPageInternal("List Views", "icons2/listFiles.png", new ListViewsWidget(container, conn, sobjName, false));
			addPageInternal("Object Limits", "icons2/abstractClass.png", new ObjectLimitsPage(container, conn, sobjName, false));
		}

		if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
			addPageInternal("Record Types", "icons2/stream_debugger.png", new RecordTypesWidget(container, conn, sobjName));
			addPageInternal("Triggers", "icons2/startMemoryProfile.png", new TriggersPanel(container, conn, sobjName));
			addPageInternal("Workflow Rules", "icons2/interTypes.png;icons2/interTypes_dark.png", new WorkflowRulesWidget(container, conn, sobjName));
			addPageInternal("Validation Rules", "icons2/checkConstraint.png", new ValidationRulesWidget(container, conn, sobjName));
			addPageInternal("Page Layouts", "icons2/project.png", new PageLayoutsWidget(container, conn, sobjName));
		}
		if (LicenseFeatures.INSTANCE.isEnterprise()) {
			// Objects without security support still get a Security tab with the same label, but
			// it only shows a message panel.
			if (SfdcRefData.INSTANCE.isAccessEnabledObject(sobjName) || object.isCustomDataObject() || object.isCustomSettingsObject()) {
				addPageInternal("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new SecurityPermissionsComposite(container, null, conn, sobjName, null, true));
			} else {
				addPageInternal("Security", "icons2/readonly.png;icons2/readonly_dark.png",
						new MessagePanel(container, "Object '" + object.getName() + "' doesn't support Security settings"));
			}
		}

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);

		// Opens the tab named by the input, or Fields when it has none; no sub-value is passed
		// here, so no field is preselected.
		setTab(Dtils.firstNotNull(input.getTab(), ObjectEditorTab.fields), null);
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		Pair<String, Control> page = pageToWidgetMap.get(newPageIndex);
		if (page != null && page.getRight() instanceof Initializable) {
			((Initializable) page.getRight()).init();
		}
	}

	/**
	 * Adds the control as a page, sets its icon and label, and records it in both maps; returns
	 * the new page index.
	 */
	private int addPageInternal(String label, String image, Control control) {
		int index = addPage(control);
		setPageImage(index, UIResources.getImage(image));
		setPageText(index, label);
		labelToPageMap.put(label, index);
		pageToWidgetMap.put(index, new Pair<>(label, control));
		return index;
	}

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Maps a tab value to a page label: view-data and search-data both open Data, fields opens
	 * Fields and may select a field, and parent or child fields open Parent/Child and pick its
	 * matching tab. Any other value, or a null tab, leaves the current page as it is.
	 */
	public void setTab(ObjectEditorTab tab, Object subValue) {
		if (tab == null) {
			return;
		}
		if (tab.isViewData()) {
			setActivePage("Data");
		} else if (tab.isFields()) {
			setActivePage("Fields");
			// A field is selected only when subValue is an SobjectField.
			if (subValue instanceof SobjectField)
				fieldsWidget.selectField((SobjectField)subValue);
		} else if (tab.isSearchData()) {
			setActivePage("Data");
		} else if (tab == ObjectEditorTab.parent_fields || tab == ObjectEditorTab.child_fields) {
			setActivePage("Parent/Child");
			parentChildWidget.showTab(tab);
		}
	}

	/**
	 * Does nothing when no page with this label was added, for example a tab hidden by licensing.
	 */
	private void setActivePage(String label) {
		Integer pageIndex = labelToPageMap.get(label);
		if (pageIndex != null) {
			setActivePage(pageIndex);
		}
	}

	@Override
	public void dispose() {
		Utils.disposeControl(summaryWidget);
		for (Pair<String, Control> pair : pageToWidgetMap.values()) {
			pair.getRight().dispose();
		}
		super.dispose();
	}

	@Override
	public SalesforceConnection getConnection() {
		return object.getConnection();
	}
}
