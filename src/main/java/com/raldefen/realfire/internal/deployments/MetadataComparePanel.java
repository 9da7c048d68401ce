/*
 * Shows metadata components from one or two org connections in a table, lets the user keep a list
 * of chosen components, and in diff mode works out and displays how each component differs between
 * source and target. Choices made in the MetadataSelectionPanel flow through applyTypeFilters into
 * loadComponents. That listing runs as a background job, then goes through applyResources,
 * setAllResources and applyFilter before it fills componentTable. selectedResources is the shared
 * selection: both tables derive their check boxes from it, and add/removeComponents mutate it and
 * then resync the selection table. No other method may run before buildLayout, which happens in
 * the constructor when autoInit is set or else in init(); before that, the widgets and
 * resourceMapper are still null.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.DiffStatus;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.filter.fields.MetadataFilterFields;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.connection.SfdcConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.realfire.internal.deployments.model.MetadataComponentFilter;
import com.raldefen.realfire.internal.deployments.model.MetadataComponentsOptions;
import com.raldefen.realfire.internal.diff.DiffViewerEditor;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sforce.soap.metadata.PackageTypeMembers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Implements Initializable so that a panel constructed with autoInit false can build its widgets
 * later, through init().
 */
public class MetadataComparePanel extends SubscribedPanel implements Initializable {
	private DatatableViewer<MetadataResource> componentTable;
	private DatatableViewer<MetadataResource> diffTable;
	private SfdcConn sourceConn;
	private SfdcConn targetConn;
	/**
	 * One Refresher runs every background job here: listing, diff fetches, deep compares and
	 * package imports. loadComponents cancels it before it starts a new listing.
	 */
	private Refresher progressRunner = new Refresher();
	private Toolbar filterBar;
	/**
	 * The working selection. Both tables' check-state functions test membership in it.
	 * initSelection replaces the whole list, while loadComponents swaps individual entries for
	 * freshly loaded instances.
	 */
	private List<MetadataResource> selectedResources = new ArrayList<>();
	private Composite contentHost;
	private ComponentsPickerMode viewOptions;

	/**
	 * Nodes picked in the selection panel. When the list is empty, nothing is listed. The label of
	 * the first node switches the whole load into "Selected" or "Wildcards" mode.
	 */
	private List<MetadataNode> typeFilters = new ArrayList<>();
	/**
	 * When true, applyResources builds a parent/child tree instead of a flat list, and displayName
	 * indents child rows.
	 */
	private boolean showHierarchy = false;
	/**
	 * Result of the last listing, already sorted. It is null until a load completes, and
	 * applyResources does nothing while it is null.
	 */
	private List<MetadataResource> loadedResources;
	private SfdcConnectionCombo sourceSelector;
	private SfdcConnectionCombo targetSelector;
	private Consumer<String> statusListener;
	private Composite contentParent;
	/**
	 * Starts from the compare plugin's "IGNORE_WHITESPACE" preference. It is toggled by the diff
	 * toolbar checkbox and applied to every diff editor that showDiff creates.
	 */
	private boolean ignoreWhitespace = CompareUIPlugin.getDefault().getPreferenceStore().getBoolean("IGNORE_WHITESPACE");
	private SubscribedComposite compareContainer;
	private ToolItem diffStatusItem;
	private TabFolderPanel diffTabFolder;
	private MetadataSelectionPanel resourceMapper;
	private Toolbar diffToolbar;
	/**
	 * Editors for the tabs currently shown. showDiff replaces the list on each rebuild, so
	 * setIgnoreWhitespace reaches only live tabs.
	 */
	private List<DiffViewerEditor> diffViewers = new ArrayList<>();
	/**
	 * Preference snapshot read once at construction. It is used only when the view options say to
	 * apply preferences; otherwise a default MetadataComponentsOptions is passed.
	 */
	private MetadataComponentsOptions metadataOptions = Preferences.getMetadataComponentsOptions();
	private MetadataComponentFilter componentFilter;
	/**
	 * Unfiltered rows for componentTable. applyFilter derives filteredResources from this list,
	 * and updateStatusLabel compares the two counts.
	 */
	private List<MetadataResource> allResources = new ArrayList<>();
	private List<MetadataResource> filteredResources;
	/**
	 * Only matters in browse mode with a SalesforceConnection source, where it makes the host a
	 * ConnectionPanel instead of a plain composite.
	 */
	private boolean includeAll;

	public MetadataComparePanel(Composite parent, SfdcConn sourceConn, SfdcConn targetConn,
			List<MetadataResource> selectedResources, ComponentsPickerMode viewOptions,
			Consumer<String> statusListener) {
		// Convenience form: builds the widgets immediately and passes includeAll as true.
		this(parent, sourceConn, targetConn, selectedResources, viewOptions, statusListener, true, true);
	}

	public MetadataComparePanel(Composite parent, SfdcConn sourceConn, SfdcConn targetConn,
			List<MetadataResource> selectedResources, ComponentsPickerMode viewMode,
			Consumer<String> statusListener, boolean autoInit, boolean includeAll) {
		super(parent);
		this.sourceConn = sourceConn;
		this.targetConn = targetConn;
		this.statusListener = statusListener;
		this.includeAll = includeAll;

		this.selectedResources = Utils.nonNullList(selectedResources);
		this.viewOptions = viewMode;
		// With autoInit false nothing is built here, so every widget field stays null until init()
		// calls buildLayout.
		if (autoInit) {
			buildLayout(this);
		}
	}

	private void buildLayout(Composite parent) {
		// Uses ConnectionPanel only when includeAll is set, the view is in browse mode and the
		// source is a SalesforceConnection; every other case gets a plain SubscribedComposite.
		contentHost = includeAll && viewOptions.isBrowseMode() && sourceConn instanceof SalesforceConnection ?
				new ConnectionPanel(parent, (SalesforceConnection)sourceConn) :
				new SubscribedComposite(parent);
		ResizableSplitPane contentSplit = new ResizableSplitPane(contentHost, SWT.HORIZONTAL);

		// The panel gets two callbacks. A change of type selection reloads components, while a
		// change of component filter only re-filters rows that are already loaded.
		resourceMapper = new MetadataSelectionPanel(contentSplit, sourceConn, targetConn, viewOptions,
				typeFilters -> applyTypeFilters(typeFilters), filter -> applyComponentFilter(filter));

		// Must come after resourceMapper is created and before refreshConnections, because
		// refreshConnections calls resourceMapper.setConnections and loadComponents, and those use
		// the filterBar and componentTable built here.
		buildComponentPane(contentSplit);
		// A weight of 1 against 5 gives the selection panel one sixth of the width.
		contentSplit.applyWeights(1, 5);

		refreshConnections();
		updateStatusLabel();

		// The diff table is first filled with the caller's unresolved list. initSelection later
		// swaps in resolved resources and syncs the table again.
		if (viewOptions.isSelectable()) {
			initSelection();
			syncDiffTable();
		}
	}

	/**
	 * diffTable is created only in selectable mode, so it stays null otherwise.
	 */
	private void syncDiffTable() {
		if (diffTable != null) {
			diffTable.setItems(selectedResources);
		}
	}

	private void buildComponentPane(Composite parent) {
		contentParent = new SubscribedComposite(parent);

		// In diff mode the tables share a split with the diff toolbar and tab folder, weighted 3
		// to 2. Otherwise the tables fill the area.
		if (isDiffMode()) {
			ResizableSplitPane diffSplit = new ResizableSplitPane(contentParent,
					MetadataComparePanel.class.getCanonicalName());
			buildTablePane(diffSplit);
			buildDiffToolbar(diffSplit);

			diffSplit.applyWeights(3, 2);
		} else {
			buildTablePane(contentParent);
		}
	}

	private void buildTablePane(Composite parent) {
		// Selectable views put the chosen-components table beside the component table, in a 4 to 1
		// ratio.
		if (viewOptions.isSelectable()) {
			ResizableSplitPane tableSplit = new ResizableSplitPane(parent, SWT.HORIZONTAL);
			buildComponentTable(tableSplit);
			buildDiffTable(tableSplit);
			tableSplit.applyWeights(4, 1);
		} else {
			buildComponentTable(parent);
		}
	}

	/**
	 * Builds the table that lists selectedResources. It has its own search box and Unselect menu,
	 * and its toolbar status shows this table's own record text.
	 */
	private void buildDiffTable(Composite parent) {
		SubscribedPanel container = new SubscribedPanel(parent);
		Toolbar tableBar = new Toolbar(container);
		tableBar.addSearchBox(pattern -> diffTable.setPatternFilter(pattern));
		tableBar.addMenuItem("Unselect", "", () -> {
			removeComponents(diffTable.getSelectedItems());
		}, menu -> {
			menu.addItem("Unselect Highlighted", () -> {
				removeComponents(diffTable.getSelectedItems());
			});
			menu.addItem("Unselect All", () -> {
				removeComponents(diffTable.getRecords());
			});
		});

		tableBar.build();

		DataTableBuilder<MetadataResource> builder = new DataTableBuilder<>();
		builder.setEditable(false);
		builder.setRecordsLabel("Components");
		builder.setName(getClass().getCanonicalName() + ".selection");
		builder.setCheckable(viewOptions.isSelectable());
		builder.setShowRowNumbers(false);
		builder.setFullRowSelect(true);
		builder.setStatusConsumer(text -> tableBar.setStatus(text));
		builder.setSavePreferences(true);
		// Rows here are checked while they remain in selectedResources. Unchecking a row removes
		// it from the list, and syncDiffTable then drops it from this table.
		builder.setCheckStateFunction(resource -> selectedResources.contains(resource));
		// Highlighting a row opens its diff, just as in the component table. showDiff returns
		// quietly outside diff and browse modes.
		builder.setSelectionHandler(selection -> {
			showDiff(diffTable.getSelectedItem(), false);
		});

		builder.setMenuContributor(menu -> {
			menu.addItem("Unselect Highlighted", () -> {
				removeComponents(diffTable.getSelectedItems());
			});
			menu.addItem("Unselect All", () -> {
				removeComponents(diffTable.getRecords());
			});
			menu.addSeparator();

			// The single-item diff actions appear only when exactly one row is highlighted. Deep
			// compare accepts any number of rows.
			if (viewOptions.isDiffMode() && diffTable.getSelectedItems().size() == 1) {
				menu.addItem("View Diff", () -> {
					showDiff(diffTable.getSelectedItem(), false);
				});
				menu.addItem("Refresh and View Diff", () -> {
					showDiff(diffTable.getSelectedItem(), true);
				});
			}
			if (viewOptions.isDiffMode()) {
				menu.addItem("Deep Compare Selected", () -> {
					deepCompare(diffTable.getSelectedItems(), false);
				});
				menu.addItem("Deep Compare All", () -> {
					deepCompare(diffTable.getRecords(), false);
				});
				menu.addItem("Refresh and Deep Compare Selected", () -> {
					deepCompare(diffTable.getSelectedItems(), true);
				});
				menu.addItem("Refresh and Deep Compare All", () -> {
					deepCompare(diffTable.getRecords(), true);
				});
			}

		});
		// Wraps the resource in a one-element list so that a check-box toggle goes through the
		// same add/remove path as the menus, which also updates componentTable's check boxes and
		// the status label.
		builder.setCheckStateHandler((resource, select) -> {
			if (select) {
				addComponents(Dtils.listOf(resource));
			} else {
				removeComponents(Dtils.listOf(resource));
			}
			return true;
		});

		if (isDiffMode()) {
			// A blank spacer column comes before the icon-only Diff column. The Diff column
			// filters and sorts on the DiffStatus value itself and exports the enum name.
			builder.addColumn("", ColumnType.text, 30, resource -> "");

			ColumnDefinition<MetadataResource> imgCol = builder.addColumn("Diff", ColumnType.text, 50,
					resource -> "", resource -> ImageProvider.getDiffStatusImage(resource.getDiffStatus()));
			imgCol.setFilterValueProvider(resource -> resource.getDiffStatus());
			imgCol.setSortValueProvider(resource -> resource.getDiffStatus());
			imgCol.setExportValueGetter(resource -> resource.getDiffStatus().name());

		}

		builder.addColumn("Full Name", ColumnType.text, 200, resource -> resource.getFullName());
		builder.addColumn("Type", ColumnType.text, 100, resource -> resource.getType().getInfo().getLabel());

		this.diffTable = new DatatableViewer<MetadataResource>(container, builder);

	}

	/**
	 * The table's column filter and search text are cleared, so the new filter from the selection
	 * panel is not combined with stale ones. Only allResources is re-filtered; nothing is fetched
	 * again.
	 */
	private void applyComponentFilter(MetadataComponentFilter filter) {
		this.componentFilter = filter;
		componentTable.applyFilter(null);
		filterBar.setSearchText(null);
		applyFilter();
	}

	/**
	 * Same resets as applyComponentFilter, but the components are listed again from the
	 * connections, with refresh false.
	 */
	private void applyTypeFilters(List<MetadataNode> typeFilters) {
		this.typeFilters = typeFilters;
		componentTable.applyFilter(null);
		filterBar.setSearchText(null);
		loadComponents(false);
	}

	private void buildDiffToolbar(Composite contentSplit) {
		// compareContainer holds the toolbar and the tab folder. showDiff calls layout on it after
		// it replaces the tabs.
		compareContainer = new SubscribedComposite(contentSplit);
		Composite toolbarContainer = new SubscribedPanel(compareContainer, 0, 3);
		toolbarContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		diffToolbar = new Toolbar(toolbarContainer);
		// Clicking this item does nothing. showDiff sets its image and tooltip to the status of
		// the component being shown.
		diffStatusItem = diffToolbar.addImageOnlyItem(
				"icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png",
				"Shows the diff status of shown component", () -> {
				});

		diffToolbar.addCheckboxItem("ignorews_edit.png", null, "Ignore Whitespace", ignoreWhitespace, null,
				val -> setIgnoreWhitespace(val));

		diffToolbar.addStatusLabel("Diff Viewer", 500);

		diffTabFolder = new TabFolderPanel(compareContainer, SWT.BOTTOM);
	}

	/**
	 * Stores the new value so that editors created later start with it, and pushes it to each
	 * editor already open.
	 */
	private void setIgnoreWhitespace(Boolean val) {
		ignoreWhitespace = val;
		for (DiffViewerEditor diff : diffViewers) {
			diff.setIgnoreWhitespace(ignoreWhitespace);
		}
	}

	private void initSelection() {
		// Returns when neither connection exists, because the active connection is needed to
		// resolve the selection.
		if (sourceConn == null && targetConn == null)
			return;
		progressRunner.run(contentParent, "Initializing current selection...", monitor -> {
			SfdcConn conn = activeConnection();
			boolean isDiffMode = isDiffMode();

			// Each entry is replaced by the active connection's component of the same type and
			// full name. When the connection returns null, firstNotNull keeps the original entry,
			// so names that the org lacks stay selected.
			selectedResources = Dtils.listOf(selectedResources).stream().map(rs -> {
				MetadataResource resource = Dtils.firstNotNull(conn.getMetadataComponent(rs.getType(), rs.getFullName()),
						rs);
				if (isDiffMode) {
					updateDiffStatus(resource);
				}
				return resource;
			}).collect(Collectors.toList());

			// The re-resolved selection matters for the "Selected" type filter, which
			// applyResources uses to pick rows from loadedResources.
			applyResources();
			Utils.runInUiThread(() -> syncDiffTable());
		});

	}

	private void buildComponentTable(Composite sashForm) {

		SubscribedComposite tableContainer = new SubscribedComposite(sashForm);
		buildFilterBar(tableContainer);

		DataTableBuilder<MetadataResource> builder = new DataTableBuilder<>();
		builder.setEditable(false);
		builder.setName(getClass().getCanonicalName());
		// The table's own status text is ignored. The "Showing x of y" label is recomputed from
		// allResources and the filtered count.
		builder.setStatusConsumer(text -> updateStatusLabel());
		builder.setRecordsLabel("Components");
		builder.setCheckable(viewOptions.isSelectable());

		builder.setMenuContributor(this::populateContextMenu);
		builder.setSelectionHandler(selection -> {
			showDiff(componentTable.getSelectedItem(), false);
		});
		builder.setShowRowNumbers(false);
		builder.setFullRowSelect(true);
		builder.setSavePreferences(true);
		builder.setCheckStateFunction(resource -> selectedResources.contains(resource));
		builder.setCopyMenu(menu -> {
			populateCopyMenu(menu);
		});
		// A check-box toggle adds or removes just that resource, through the same methods the
		// Select and Unselect menus use.
		builder.setCheckStateHandler((resource, select) -> {
			if (select) {
				addComponents(Dtils.listOf(resource));
			} else {
				removeComponents(Dtils.listOf(resource));
			}
			return true;
		});

		if (isDiffMode()) {
			builder.addColumn("", ColumnType.text, 30, resource -> "");
			
			ColumnDefinition<MetadataResource> imgCol = builder.addColumn("Diff", ColumnType.text, 50,
					resource -> "", resource -> ImageProvider.getDiffStatusImage(resource.getDiffStatus()));

			// Tooltips use the long description. Filtering here uses the status's UI label, while
			// the selection table filters on the raw enum.
			imgCol.setTooltipProvider(resource -> describeDiffStatus(resource.getDiffStatus()));
			imgCol.setFilterValueProvider(resource -> resource.getDiffStatus().getUILabel());
			imgCol.setSortValueProvider(resource -> resource.getDiffStatus());
			imgCol.setExportValueGetter(resource -> resource.getDiffStatus().name());
			
		}

		// Only browse mode shows a per-resource icon in the Name column.
		if (viewOptions.isBrowseMode()) {

			builder.addColumn("Name", ColumnType.text, 300, resource -> displayName(resource),
					resource -> ImageProvider.getMetadataResourceImage(resource));

		} else {
			builder.addColumn("Name", ColumnType.text, 300, resource -> displayName(resource));

		}
		builder.addColumn("Type", ColumnType.text, 150, resource -> resource.getType().getInfo().getLabel());
		builder.addColumn("Parent", ColumnType.text, 200, resource -> resource.getParent());
		builder.addColumn("Namespace", ColumnType.text, 100, resource -> resource.getNamespace());
		// The source columns are blank for deleted rows, which exist only in the target. The
		// target columns are blank when there is no counterpart.
		if (isDiffMode()) {
			builder.addColumn("Source Modified By", ColumnType.text, 150,
					resource -> resource.getDiffStatus().isDeleted() ?
							null :
							resource.getLastModifiedByName());
			builder.addColumn("Source Modified At", ColumnType.datetime, 175,
					resource -> resource.getDiffStatus().isDeleted() ?
							null :
							resource.getLastModifiedDate());

			builder.addColumn("Target Modified By", ColumnType.text, 150,
					resource -> resource.getOtherResource() == null ?
							null :
							resource.getOtherResource().getLastModifiedByName());
			builder.addColumn("Target Modified At", ColumnType.datetime, 175,
					resource -> resource.getOtherResource() == null ?
							null :
							resource.getOtherResource().getLastModifiedDate());

			builder.addColumn("Source Created By", ColumnType.text, 150,
					resource -> resource.getDiffStatus().isDeleted() ?
							null :
							resource.getCreatedByName());
			builder.addColumn("Source Created At", ColumnType.datetime, 175,
					resource -> resource.getDiffStatus().isDeleted() ?
							null :
							resource.getCreatedDate());

			builder.addColumn("Target Created By", ColumnType.text, 150,
					resource -> resource.getOtherResource() == null ?
							null :
							resource.getOtherResource().getCreatedByName());
			builder.addColumn("Target Created At", ColumnType.datetime, 175,
					resource -> resource.getOtherResource() == null ?
							null :
							resource.getOtherResource().getCreatedDate());
		} else {
			builder.addColumn("Modified By", ColumnType.text, 150, resource -> resource.getLastModifiedByName());
			builder.addColumn("Modified At", ColumnType.datetime, 175, resource -> resource.getLastModifiedDate());
			builder.addColumn("Created By", ColumnType.text, 150, resource -> resource.getCreatedByName());
			builder.addColumn("Created At", ColumnType.datetime, 175, resource -> resource.getCreatedDate());
		}
		builder.addColumn("Full Name", ColumnType.text, 200, resource -> resource.getFullName());
		builder.addColumn("Id", ColumnType.text, 100, resource -> resource.getId());

		this.componentTable = new DatatableViewer<MetadataResource>(tableContainer, builder);

	}

	/**
	 * Long text for a status, used by column tooltips, the toolbar status item and the diff tabs.
	 * A null status, or one not listed here, gives an empty string.
	 */
	private String describeDiffStatus(DiffStatus diffStatus) {
		if (diffStatus == null)
			return "";
		switch (diffStatus) {
		case calcuating:
			return "Calculating...";
		case added:
			return "Added (available in Source but not in Target)";
		case modified:
			return "Modified (available in both Source/Target and content is different)";
		case deleted:
			return "Deleted (available in Target but not in Source)";
		case same:
			return "Same (available in both Source/Target and content is same)";
		case not_calculated:
			return "Diff Not Calculated (available in Source/Target but diff status is not calculated yet)";
		default:
			return "";
		}
	}

	private void populateCopyMenu(MenuBuilder menu) {
		// With no highlighted rows the copy submenu stays empty.
		if (componentTable.getSelectedItems().isEmpty())
			return;
		menu.addItem("Copy File Names", () -> copyFileNames());
		menu.addItem("Copy Names", () -> copyNames());
		menu.addItem("Copy as Package.xml", () -> copyPackageXml());
	}

	private void copyNames() {
		// Names are deduplicated and sorted. For example, two highlighted rows of different types
		// that share a name produce a single line.
		String names = componentTable.getSelectedItems().stream().map(rs -> rs.getName()).distinct().sorted()
				.collect(Collectors.joining("\n"));
		Utils.copyToClipboard(names);

	}

	private void copyFileNames() {
		String fileNames = componentTable.getSelectedItems().stream().map(rs -> rs.getFileName()).distinct().sorted()
				.collect(Collectors.joining("\n"));
		Utils.copyToClipboard(fileNames);
	}

	private void copyPackageXml() {
		// Groups full names by metadata type, so that each type appears once with all its members
		// when MetadataUtils writes the package XML.
		MultiMap<MetadataType, String> map = new MultiMap<>();
		componentTable.getSelectedItems().forEach(rs -> {
			map.put(rs.getType(), rs.getFullName());
		});

		String pkgXml = MetadataUtils.createPackageXmlString(map.getMap());
		Utils.copyToClipboard(pkgXml);
	}

	private String displayName(MetadataResource item) {
		// Falls back to the full name when there is no short name. Only child-type rows that have
		// a parent are indented, and only in hierarchy mode.
		String fileName = item.getName() == null ? item.getFullName() : item.getName();
		if (showHierarchy && item.getParent() != null && item.getType().isChild()) {
			return "    " + fileName;
		}
		return fileName;
	}

	private void showDiff(MetadataResource resource, boolean refresh) {
		if (resource == null)
			return;
		// Browse mode opens the component's file instead of diffing it: through ActionsManager for
		// a SalesforceConnection source, otherwise as a local file.
		if (viewOptions.isBrowseMode()) {
			if (sourceConn instanceof SalesforceConnection) {
				ActionsManager.INSTANCE.openMetadataFiles((SalesforceConnection)sourceConn,
						Dtils.listOf(resource.getFileName()));
			} else {
				Utils.openExistingFile(sourceConn.getMetadataFile(resource.getFileName()));
			}

			return;
		}
		if (!isDiffMode())
			return;

		// The row is marked calculating before the background fetch starts, so the table shows
		// progress at once.
		resource.setDiffStatus(DiffStatus.calcuating);
		refreshResourceRow(resource);

		String msg = "Fetching Content of " + resource.getType() + ": " + resource.getFullName() + "...";
		progressRunner.run(contentParent, msg, monitor -> {
			try {

				// Passing showProgress as true fetches source and target content in parallel.
				// fetchDiffContent also sets the resource's final diff status.
				List<DiffItem> diffs = fetchDiffContent(resource, refresh, true, monitor);

				Utils.runInUiThread(() -> {
					try {
						// A fresh list, so that setIgnoreWhitespace only reaches the editors
						// created in this rebuild.
						diffViewers = new ArrayList<>();

						// The panel may have been disposed while the fetch was running; in that
						// case nothing is updated.
						if (diffStatusItem.isDisposed())
							return;

						diffStatusItem.setImage(ImageProvider.getDiffStatusImage(resource.getDiffStatus()));
						diffStatusItem.setToolTipText(describeDiffStatus(resource.getDiffStatus()));
						diffToolbar.setStatus(resource.getDiffStatus().getUILabel() + " - "
								+ resource.getType().getInfo().getLabel() + ": " + resource.getFullName());
						if (diffTabFolder != null) {
							// Old tabs are disposed one by one, with errors dropped, so that one
							// failing tab does not stop the rest from being cleared.
							for (CTabItem item : diffTabFolder.getItems()) {
								try {
									item.dispose();
								} catch (Exception ex) {

								}
							}
						}

						if (!diffs.isEmpty()) {
							for (DiffItem diff : diffs) {

								// One tab per content item. The left side is the source connection
								// and the right side the target, each labelled with the connection
								// name.
								DiffViewerEditor diffeditor = new DiffViewerEditor(diffTabFolder,
										"Source [" + sourceConn.getName() + "]",
										"Target [" + targetConn.getName() + "]");

								diffeditor.setContent(describeContent(diff.getSourceContent()),
										describeContent(diff.getTargetContent()), diff.getContentType());
								diffeditor.setIgnoreWhitespace(ignoreWhitespace);
								CTabItem item = diffTabFolder.addTab(diff.getName(), null, diffeditor);

								item.setImage(ImageProvider.getDiffStatusImage(diff.getDiffStatus()));
								item.setToolTipText(describeDiffStatus(diff.getDiffStatus()));

								diffViewers.add(diffeditor);
							}

							// Only the first tab is selected and initialised at this point.
							diffTabFolder.setSelection(0);
							((DiffViewerEditor)diffTabFolder.getItem(0).getControl()).init();
						}

						compareContainer.layout();

						refreshResourceRow(resource);
					} catch (Exception ex) {
						Utils.handleError(ex);
						refreshResourceRow(resource);
					}

				});
			} catch (Exception ex) {
				Utils.handleError(ex);
				// When fetching fails, the row falls back to not_calculated instead of staying in
				// the calculating state.
				resource.setDiffStatus(DiffStatus.not_calculated);
				refreshResourceRow(resource);
			}

		});
	}

	/**
	 * Turns diff content into text. Null gives an empty string, a String is shown as is, and a
	 * byte array is summarised as its size plus an MD5 hash; for example, a 3-byte array reads as
	 * "Binary content [size=3 bytes, md5=…]".
	 */
	private String describeContent(Object content) {
		if (content == null)
			return "";
		if (content instanceof String) {
			return (String)content;
		}
		if (content instanceof byte[]) {
			return "Binary content [size=" + ((byte[])content).length + " bytes, md5="
					+ Dtils.getMd5Hash((byte[])content) + "]";
		}
		return content.toString();
	}

	/**
	 * Returns one DiffItem per named content item and sets the resource's diff status as a side
	 * effect. Content is read through getMetadataContent on each connection, either in parallel or
	 * in sequence depending on showProgress.
	 */
	private List<DiffItem> fetchDiffContent(MetadataResource resource, boolean refresh, boolean showProgress,
			IProgressMonitor monitor) {
		List<MetadataComponentContent> contents;
		if (showProgress) {
			contents = ParallelExecutor.call("Getting Diff Content...",
					() -> sourceConn.getMetadataContent(resource, refresh),
					() -> targetConn.getMetadataContent(resource, refresh));
		} else {
			contents = Dtils.listOf(sourceConn.getMetadataContent(resource, refresh),
					targetConn.getMetadataContent(resource, refresh));
		}

		MetadataComponentContent sourceContent = contents.get(0);
		MetadataComponentContent targetContent = contents.get(1);

		List<DiffItem> diffs = new ArrayList<>();

		// Neither side has content, so the resource counts as same and no tabs are produced.
		if (sourceContent == null && targetContent == null) {
			resource.setDiffStatus(DiffStatus.same);
			return diffs;
		}
		// Only the target has content, so the resource is deleted and each item gets a null source
		// side.
		if (sourceContent == null) {
			resource.setDiffStatus(DiffStatus.deleted);

			for (Pair<String, Object> e : targetContent.getItems()) {
				diffs.add(new DiffItem(e.getLeft(), null, e.getRight()));
			}
			return diffs;
		}
		if (targetContent == null) {
			resource.setDiffStatus(DiffStatus.added);

			for (Pair<String, Object> e : sourceContent.getItems()) {
				diffs.add(new DiffItem(e.getLeft(), e.getRight(), null));
			}
			return diffs;
		}

		// Source items come first, in source order. A target item with a matching name fills in
		// that item's target side, and target-only names are appended after the source items.
		Map<String, DiffItem> diffMap = new StringMap<>();
		for (Pair<String, Object> e : sourceContent.getItems()) {
			DiffItem item = new DiffItem(e.getLeft(), e.getRight(), null);
			diffMap.put(item.getName(), item);
			diffs.add(item);
		}

		for (Pair<String, Object> e : targetContent.getItems()) {
			DiffItem item = diffMap.get(e.getLeft());
			if (item == null) {
				item = new DiffItem(e.getLeft(), null, e.getRight());
				diffMap.put(item.getName(), item);
				diffs.add(item);
			} else {
				item.setTargetContent(e.getRight());
			}
		}
		// The resource is modified if any item reports a status other than same. For example,
		// items A (same) and B (different) make the resource modified.
		resource.setDiffStatus(DiffStatus.same);
		for (DiffItem e : diffs) {
			if (e.getDiffStatus() != DiffStatus.same) {
				resource.setDiffStatus(DiffStatus.modified);
				break;
			}
		}

		return diffs;
	}

	private void populateContextMenu(MenuBuilder menu) {
		// Builds no menu at all when nothing is highlighted.
		if (!componentTable.hasSelection())
			return;

		boolean isSingleSelection = componentTable.getSelectedItems().size() == 1;
		
		if (viewOptions.isSelectable()) {
			menu.addItem("Select Highlighted", () -> {
				addComponents(componentTable.getSelectedItems());
			});

			menu.addItem("Select All", () -> {
				addComponents(componentTable.getRecords());
			});
			menu.addItem("Unselect Highlighted", () -> {
				removeComponents(componentTable.getSelectedItems());
			});
			menu.addItem("Unselect All", () -> {
				removeComponents(componentTable.getRecords());
			});

		}
		
		menu.addSeparator();

		if (viewOptions.isDiffMode() && isSingleSelection) {
			menu.addItem("View Diff", () -> {
				showDiff(componentTable.getSelectedItem(), false);
			});
			menu.addItem("Refresh and View Diff", () -> {
				showDiff(componentTable.getSelectedItem(), true);
			});
		}
		if (viewOptions.isDiffMode()) {
			menu.addItem("Deep Compare Selected", () -> {
				deepCompare(componentTable.getSelectedItems(), false);
			});
			menu.addItem("Deep Compare All", () -> {
				deepCompare(componentTable.getRecords(), false);
			});
			menu.addItem("Refresh and Deep Compare Selected", () -> {
				deepCompare(componentTable.getSelectedItems(), true);
			});
			menu.addItem("Refresh and Deep Compare All", () -> {
				deepCompare(componentTable.getRecords(), true);
			});
		}
		menu.addSeparator();
		
		// The source-file entry is hidden for deleted rows, which have no source file, and the
		// target-file entry is hidden for added rows.
		if (isDiffMode()) {
			menu.addConfiguredMenu("Open Other", null, m -> {
				if (isDiffMode()) {
					MetadataResource selItem = componentTable.getSelectedItem();
					if (isSingleSelection && sourceConn != null && selItem.getDiffStatus() != DiffStatus.deleted) {
						m.addItem("Open Source File Externally", () -> openSourceExternally());
					}
					if (isSingleSelection && targetConn != null && selItem.getDiffStatus() != DiffStatus.added) {
						m.addItem("Open Target File Externally", () -> openTargetExternally());
					}
				}
			});
		}

		// Offers one entry for each connection that is a SalesforceConnection. Each entry opens
		// every highlighted component's id in that org.
		menu.addConfiguredMenu("Open Salesforce UI", null, m -> {
			if (sourceConn != null && sourceConn instanceof SalesforceConnection) {
				m.addItem("In Source", () -> {
					componentTable.getSelectedItems()
							.forEach(meta -> ((SalesforceConnection)sourceConn).openUrl(meta.getId()));
				});
			}

			if (targetConn != null && targetConn instanceof SalesforceConnection) {
				m.addItem("In Target", () -> {
					componentTable.getSelectedItems()
							.forEach(meta -> ((SalesforceConnection)targetConn).openUrl(meta.getId()));
				});

			}

		});

	}

	private void openSourceExternally() {
		// Resolves the highlighted row's file name through the source connection and opens the
		// file with the system's default application.
		Utils.openWithDefaultAppFile(sourceConn.getMetadataFile(componentTable.getSelectedItem().getFileName()));
	}

	private void openTargetExternally() {
		Utils.openWithDefaultAppFile(targetConn.getMetadataFile(componentTable.getSelectedItem().getFileName()));
	}

	/**
	 * Reads content from both sides for the whole list first. Then up to 10 workers compute each
	 * resource's status, and each worker reports one progress unit. For example, 25 resources use
	 * 10 workers, while 3 resources use 3.
	 */
	private void deepCompare(List<MetadataResource> resources, boolean refresh) {
		if (resources.isEmpty())
			return;
		progressRunner.run(contentParent, "Deep Comparing...", monitor -> {
			monitor.beginTask("", resources.size());

			readMetadataContents(resources, refresh, monitor);

			ParallelExecutor es = new ParallelExecutor("Deep Compare", Math.min(resources.size(), 10));
			for (MetadataResource item : resources) {
				es.submit(() -> {
					// Cancellation is checked once per item before it starts; items already
					// running finish.
					if (monitor.isCanceled())
						return;
					item.setDiffStatus(DiffStatus.calcuating);
					try {
						Utils.runInUiThread(() -> refreshResourceRow(item));
						// Passes refresh as false because readMetadataContents has already read
						// the content with the requested refresh flag.
						fetchDiffContent(item, false, false, monitor);
						monitor.worked(1);
					} catch (Throwable ex) {
						// A failed item is marked not_calculated and the error is rethrown to the
						// executor. The finally block redraws the row in either case.
						item.setDiffStatus(DiffStatus.not_calculated);
						throw ex;
					} finally {
						Utils.runInUiThread(() -> refreshResourceRow(item));
					}

				});
			}
			// Blocks the background job until every worker is done, so the progress runner does
			// not finish early.
			es.await();
		});
	}

	/**
	 * Runs one task per side, and only for SalesforceConnection endpoints. The refresh flag picks
	 * readResourceFiles over readResourceFilesSync. Errors from both sides are collected and shown
	 * together after both tasks finish.
	 */
	private void readMetadataContents(List<MetadataResource> resources, boolean refresh, IProgressMonitor monitor) {
		ParallelExecutor es = new ParallelExecutor("Reading Metadata Content", 2);
		ReadMetadataFilesResult readResults = new ReadMetadataFilesResult();
		es.submit(() -> {
			ReadMetadataFilesResult results = null;
			if (sourceConn instanceof SalesforceConnection) {

				if (refresh) {
					results = ((SalesforceConnection)sourceConn).getExplorer().readResourceFiles(resources,
							monitor);
				} else {
					results = ((SalesforceConnection)sourceConn).getExplorer().readResourceFilesSync(resources, monitor);
				}
				if (!results.getErrors().isEmpty()) {
					// Both tasks may append to the shared error list at the same time, so each
					// append holds the lock.
					synchronized (readResults) {
						readResults.getErrors().addAll(results.getErrors());
					}
				}
			}
		});
		es.submit(() -> {
			ReadMetadataFilesResult results = null;
			if (targetConn instanceof SalesforceConnection) {
				if (refresh) {
					results = ((SalesforceConnection)targetConn).getExplorer().readResourceFiles(resources,
							monitor);
				} else {
					results = ((SalesforceConnection)targetConn).getExplorer().readResourceFilesSync(resources, monitor);
				}
				if (!results.getErrors().isEmpty()) {
					synchronized (readResults) {
						readResults.getErrors().addAll(results.getErrors());
					}
				}
			}
		});
		es.await();

		if (!readResults.getErrors().isEmpty()) {
			Utils.showError("Errors Refreshing Content", "There were some errors while refreshing Metadata.\n\n"
					+ readResults.getErrors().stream().map(e -> e.getMessage()).collect(Collectors.joining("\n")));
		}

	}

	/**
	 * Redraws the resource's row in both tables on the UI thread. Any exception from the update is
	 * discarded.
	 */
	private void refreshResourceRow(MetadataResource resource) {
		try {
			Utils.runInUiThread(() -> {
				componentTable.update(resource);
				if (diffTable != null) {
					diffTable.update(resource);
				}
			});
		} catch (Exception ex) {

		}
	}

	private void selectFromClipboard() {
		selectComponentsFromPackageXml(Utils.getClipboardText());
	}

	private void selectFromPackageFile() {
		// A blank path, or a path that is not a valid file, ends the action without a message.
		String path = Utils.chooseFile("package.xml", null, null, OpenSaveMode.open);
		if (Dtils.isBlank(path) || !Dtils.isValidFile(path))
			return;
		selectComponentsFromPackageXml(Dtils.readFile(path));
	}

	private void selectComponentsFromPackageXml(String text) {
		// Blank text shows a message and stops before any background work starts.
		if (Dtils.isBlank(text)) {
			filterBar.showMessage("There is no text in clipboard");
			return;
		}

		progressRunner.run(contentParent, "Selecting Components from Clipboard...", monitor -> {
			// tryOf returns null when parsing fails, which leads to the message below.
			com.sforce.soap.metadata.Package pkg = Dtils.tryOf(
					() -> MetadataUtils.readMetadata(text,
							com.sforce.soap.metadata.Package.class), null);

			if (pkg == null) {
				Utils.runInUiThread(() -> {
					filterBar.showMessage(
							"Could not parse the clipboard content. Please ensure that content is in valid Package.xml format");
				});
				return;
			}
			SfdcConn conn = activeConnection();
			List<String> addedComponents = new ArrayList<>();

			// With an active connection, each member is resolved to the org's component when it
			// exists. Otherwise, and always when there is no connection, a new resource is built
			// from just the type and name. Type names that MetadataType does not accept are
			// skipped.
			if (conn != null) {

				for (PackageTypeMembers tm : pkg.getTypes()) {
					if (!MetadataType.isValid(tm.getName()))
						continue;
					MetadataType type = MetadataType.valueOf(tm.getName());
					for (String name : tm.getMembers()) {
						MetadataResource rs = conn.getMetadataComponent(type, name);
						if (rs == null) {
							rs = new MetadataResource(type, name);
						}
						// rs is reassigned above, so the lambda needs an effectively final copy.
						final MetadataResource rs1 = rs;
						Utils.runInUiThread(() -> {
							addComponents(Dtils.listOf(rs1));
						});
						addedComponents.add(type.name() + ": " + name);
					}
				}
			} else {
				for (PackageTypeMembers tm : pkg.getTypes()) {
					if (!MetadataType.isValid(tm.getName()))
						continue;
					MetadataType type = MetadataType.valueOf(tm.getName());
					for (String name : tm.getMembers()) {
						Utils.runInUiThread(() -> {
							addComponents(Dtils.listOf(new MetadataResource(type, name)));
						});
						addedComponents.add(type.name() + ": " + name);
					}
				}
			}

			// The summary dialog lists each member as "Type: name", including members that were
			// already selected.
			if (!addedComponents.isEmpty()) {
				Utils.runInUiThread(() -> {
					Utils.showInfo("Added Components", "Added following Components:\n" + Dtils.join(addedComponents, "\n"));
				});
			}
			Utils.runInUiThread(() -> {
				updateStatusLabel();
			});

		});

	}

	/**
	 * Duplicates are ignored through the contains check in addComponent. After that, the status
	 * label and the selection table are refreshed, and the component table's check boxes are set
	 * to match.
	 */
	private void addComponents(List<MetadataResource> resources) {
		for (MetadataResource r : resources) {
			addComponent(r);
		}
		updateStatusLabel();
		syncDiffTable();

		componentTable.setChecked(resources, true);

	}

	private void addComponent(MetadataResource rs) {
		// Null entries are skipped, so a lookup that returned null never ends up in the selection.
		if (rs == null)
			return;
			
		if (!selectedResources.contains(rs))
			selectedResources.add(rs);
	}

	/**
	 * Clears the component table's check boxes, removes each resource from the selection, then
	 * refreshes the status label and the selection table.
	 */
	private void removeComponents(List<MetadataResource> resources) {
		componentTable.setChecked(resources, false);

		for (MetadataResource r : Dtils.listOf(resources)) {
			removeComponent(r);
		}
		updateStatusLabel();
		syncDiffTable();

		componentTable.setChecked(resources, false);
	}

	private void removeComponent(MetadataResource rs) {
		if (selectedResources.contains(rs))
			selectedResources.remove(rs);
	}

	private void buildFilterBar(Composite tableContainer) {
		filterBar = new Toolbar(tableContainer);
		// Shows the source and target combos with a swap button, or a single source combo,
		// depending on the view options. Either kind of combo reloads components when its
		// selection changes.
		if (viewOptions.isShowSourceAndTarget()) {

			sourceSelector = new SfdcConnectionCombo(filterBar, sourceConn);
			sourceSelector.setSelectionListener(con -> refreshConnections());
			filterBar.addLabel("Source:", 40);
			filterBar.addControlItem(sourceSelector, 200);
			filterBar.addTextItem("link-editor.gif", null, "Switch connections", () -> {
				swapConnections();
			});

			targetSelector = new SfdcConnectionCombo(filterBar, targetConn);
			targetSelector.setSelectionListener(con -> refreshConnections());
			filterBar.addLabel("Target:", 40);
			filterBar.addControlItem(targetSelector, 200);
		}
		if(viewOptions.isShowSourceSelector()) {
			sourceSelector = new SfdcConnectionCombo(filterBar, sourceConn);
			sourceSelector.setSelectionListener(con -> refreshConnections());
			filterBar.addControlItem(sourceSelector, 200);
		}
		filterBar.addSeparator();
		// The refresh button is the only place that calls loadComponents with refresh true.
		filterBar.addRefreshAction(() -> {
			loadComponents(true);
		});
		filterBar.addSearchBox(pattern -> componentTable.setPatternFilter(pattern));

		// The column filter controls appear only in diff mode.
		if(isDiffMode()) {
			filterBar.addFilters(MetadataFilterFields::create,
				() -> componentTable.getActiveFilter(), f -> componentTable.applyFilter(f));
		}

		filterBar.addSeparator();
		if (viewOptions.isSelectable()) {
			filterBar.addSeparator();
			filterBar.addMenuItem("Select", "icons2/checkmark.png;icons2/checkmark_dark.png", () -> {
				addComponents(componentTable.getSelectedItems());
			}, menu -> {
				menu.addItem("Select Highlighted", () -> {
					addComponents(componentTable.getSelectedItems());
				});
				menu.addItem("Select All", () -> {
					addComponents(componentTable.getRecords());
				});
				menu.addItem("Select from Package.xml in Clipboard", this::selectFromClipboard);
				menu.addItem("Select from Package.xml File", this::selectFromPackageFile);

			});
			filterBar.addMenuItem("Unselect", "", () -> {
				removeComponents(componentTable.getSelectedItems());
			}, menu -> {
				menu.addItem("Unselect Highlighted", () -> {
					removeComponents(componentTable.getSelectedItems());
				});
				menu.addItem("Unselect All", () -> {
					removeComponents(componentTable.getRecords());
				});
			});
		}
		filterBar.addSeparator();
		if(viewOptions.isBrowseMode() && sourceConn instanceof SalesforceConnection) {
			filterBar.addSeparator();
		}

		filterBar.build();
	}

	/**
	 * Needs both combos, which exist only when source and target are shown. Change notifications
	 * are off during the swap, so the two setSelectedConnection calls do not each start a reload;
	 * refreshConnections then runs once.
	 */
	private void swapConnections() {

		SfdcConn source = sourceSelector.getSelectedConnection();
		SfdcConn target = targetSelector.getSelectedConnection();
		targetSelector.setNotifyOnChange(false);
		sourceSelector.setNotifyOnChange(false);
		sourceSelector.setSelectedConnection(target);
		targetSelector.setSelectedConnection(source);
		targetSelector.setNotifyOnChange(true);
		sourceSelector.setNotifyOnChange(true);
		refreshConnections();

	}

	private void refreshConnections() {
		// Without combos, the connections passed to the constructor stay in use and no load
		// happens here.
		if (sourceSelector == null && targetSelector == null)
			return;
		sourceConn = sourceSelector.getSelectedConnection();
		targetConn = targetSelector == null ? null : targetSelector.getSelectedConnection();
		resourceMapper.setConnections(sourceConn, targetConn);
		// The title reads, for example, "Compare Metadata - A [source] <-> B [target]". A missing
		// connection leaves its side empty.
		if (statusListener != null && viewOptions.isShowSourceAndTarget())
			statusListener.accept("Compare Metadata - " + (sourceConn == null ? "" : sourceConn.getName())
					+ " [source] <-> " + (targetConn == null ? "" : (targetConn.getName() + " [target]")));
		loadComponents(false);

	}

	private void applyResources() {
		// In "Selected" mode only loaded resources that are in the selection are shown; in every
		// other mode all loaded resources are shown.
		List<MetadataResource> list = loadedResources != null && !typeFilters.isEmpty()
				&& typeFilters.get(0).getLabel().equalsIgnoreCase("Selected") ?
						loadedResources.stream().filter(res -> selectedResources.contains(res))
								.collect(Collectors.toList()) :
						loadedResources;
		if (list == null)
			return;

		// The tree or flat list is built on the calling thread; only the table update is posted to
		// the UI thread.
		List<MetadataResource> resources = showHierarchy ? buildHierarchy(list) : flattenResources(list);

		Utils.runInUiThread(() -> {
			if (componentTable.isDisposed())
				return;
			// Clears the highlight before swapping rows, so a row from the old list is not left
			// selected.
			componentTable.select(null);
			setAllResources(resources);
			if (showHierarchy) {
				componentTable.expandAll();
			}
		});
	}

	/**
	 * Removes parent links left over from an earlier hierarchy build and returns the same list.
	 */
	private List<MetadataResource> flattenResources(List<MetadataResource> resources) {
		resources.forEach(res -> {
			res.clearChildren();
			res.setParentResource(null);
		});
		return resources;
	}

	private List<MetadataResource> buildHierarchy(List<MetadataResource> resources) {
		Map<String, MetadataResource> map = new StringMap<>();
		List<MetadataResource> rootResources = new ArrayList<>();
		resources.forEach(res -> {
			res.clearChildren();
			res.setParentResource(null);
			// Keys have the form type, a slash, then full name. The same form is used below to
			// find a child's parent.
			map.put(res.getType() + "/" + res.getFullName(), res);
		});

		resources.forEach(res -> {
			if (res.getParent() != null && res.getType().isChild()) {
				// Folder types look up a parent of their own type; other child types look up their
				// parent type. For example, a child with parent name Foo is found under its parent
				// type's key followed by "/Foo". A child whose parent is not in the list becomes a
				// root.
				MetadataResource parent = map.get(
						(res.getType().isFolderType() ?
								res.getType() :
								res.getType().getParent()) + "/" + res.getParent());
				if (parent == null) {
					rootResources.add(res);
				} else {
					parent.addChild(res);
					res.setParentResource(parent);
				}
			} else {
				rootResources.add(res);
			}
		});

		return rootResources;
	}

	/**
	 * The refresh flag is passed through to getMetadataList; only the refresh
	 * button passes true. The group name of the first type filter decides the mode for the whole
	 * list.
	 */
	private void loadComponents(boolean refresh) {

		// With no types chosen, the table is emptied through the normal filter path, which also
		// updates the status label.
		if (typeFilters.isEmpty()) {
			allResources = new ArrayList<>();
			applyFilter();
			return;
		}

		String typeLabel = typeFilters.get(0).getLabel();

		boolean isSelectMode = typeLabel.equalsIgnoreCase("Selected");

		// Wildcard rows come straight from the type catalog. They bypass allResources, and so the
		// component filter as well.
		if (typeLabel.equalsIgnoreCase("Wildcards")) {
			componentTable.setItems(resourceMapper.getTypeCatalog().getWildcardResources());
			return;
		}

		List<MetadataListReq> requests = new ArrayList<>();

		if (!isSelectMode) {
			for (MetadataNode item : typeFilters) {
				// A node with both a type and a folder gives a folder-scoped request. Any other
				// node asks the catalog for every type behind its label, and a label with no types
				// adds nothing.
				if (item.getType() != null && item.hasFolder()) {
					requests.add(new MetadataListReq(item.getType(), item.getFolder()));
				} else {
					List<MetadataType> types = resourceMapper.getTypeCatalog().getTypesForLabel(item.getLabel());
					if (types != null && !types.isEmpty()) {
						requests.addAll(Dtils.map(types, t -> new MetadataListReq(t)));
					}
				}
			}
		} else {
			// Lists one request per distinct type among the selected resources, so their current
			// versions can be loaded.
			requests.addAll(selectedResources.stream().map(res -> res.getType()).distinct()
					.map(t -> new MetadataListReq(t)).collect(Collectors.toList()));
		}

		// With nothing to request, "Selected" mode shows the selection itself (an empty list); any
		// other mode leaves the table unchanged.
		if (requests.isEmpty()) {
			if (isSelectMode) {
				setAllResources(selectedResources);
			}
			return;
		}

		progressRunner.cancel();
		progressRunner.run(contentParent, "Loading Components...", monitor -> {
			MetadataListResult list = listComponents(requests, refresh,
					viewOptions.isApplyPreferences() ? metadataOptions : new MetadataComponentsOptions());

			// A load cancelled while it was listing drops its result here, so an older listing
			// cannot overwrite the rows of a newer one.
			if (monitor.isCanceled())
				return;

			// Selectable views sort newest-modified first; other views sort by name.
			loadedResources = viewOptions.isSelectable() ?
					list.getComponents().stream()
							.sorted(TypeUtils.compareReverse(resource -> resource.getLastModifiedDate()))
							.collect(Collectors.toList()) :
					list.getComponents().stream().sorted(TypeUtils.compare(res -> res.getName()))
							.collect(Collectors.toList());

			Utils.runInUiThread(() -> {
				// Each selected entry is replaced by the loaded object that is equal to it, so
				// check state and diff status refer to the current instances. Entries that were
				// not loaded stay as they are.
				selectedResources.replaceAll(sr -> {
					int index = loadedResources.indexOf(sr);
					return index < 0 ? sr : loadedResources.get(index);
				});
				syncDiffTable();
			});

			applyResources();

		});
	}

	private void setAllResources(List<MetadataResource> resources) {
		this.allResources = resources;
		applyFilter();
	}

	/**
	 * Filtering runs in the background and reads componentFilter when it runs, so the latest
	 * filter wins. In diff mode a row also matches when its target counterpart matches. The org
	 * namespace comes from sourceConn and is null when there is no source connection.
	 */
	private void applyFilter() {
		filterBar.setStatus("Filtering...");
		// The status reads "Filtering..." until the background pass posts the real count.
		Utils.runBackground(() -> {
			String orgNS = sourceConn == null ? null : sourceConn.getOrgNamespace();
			this.filteredResources = allResources.stream()
					.filter(res -> componentFilter == null ?
							true :
							(viewOptions.isDiffMode() ?
									((componentFilter.isMatches(orgNS, res)
											|| componentFilter.isMatches(orgNS, res.getOtherResource()))) :
									componentFilter.isMatches(orgNS, res)))
					.collect(Collectors.toList());

			Utils.runInUiThread(() -> {
				updateStatusLabel();
				componentTable.setItems(filteredResources);
			});
		});
	}

	private MetadataListResult listComponents(List<MetadataListReq> requests, boolean refresh,
			MetadataComponentsOptions options) {
		if (isDiffMode()) {
			// Both sides are listed in parallel with the same requests. Statuses are computed on
			// the source list, and deleted rows are appended to it when the options include them.
			List<MetadataListResult> lists = ParallelExecutor.call("Refreshing Components....",
					() -> listComponentsFrom(sourceConn, requests, refresh, options),
					() -> listComponentsFrom(targetConn, requests, refresh, options));

			computeDiffStatus(lists.get(0).getComponents(), lists.get(1).getComponents(),
					viewOptions.isIncludeDeleted());

			// Target-based views drop rows that exist only in the source.
			if (viewOptions.isTargetBased()) {
				lists.get(0).setComponents(lists.get(0).getComponents().stream()
						.filter(res -> !res.getDiffStatus().isAdded()).collect(Collectors.toList()));
			}

			return lists.get(0);
		} else {
			return listComponentsFrom(activeConnection(), requests, refresh, options);
		}
	}

	private MetadataListResult listComponentsFrom(SfdcConn conn, List<MetadataListReq> requests, boolean refresh,
			MetadataComponentsOptions options) {
		// The listing is narrowed by matchesOptions, using the namespace of the connection that
		// produced it.
		MetadataListResult list = conn.getMetadataList(requests, refresh);
		String sourceOrgNS = conn.getOrgNamespace();
		list.setComponents(list.getComponents().stream()
				.filter(res -> matchesOptions(res, sourceOrgNS, options))
				.collect(Collectors.toList()));
		return list;
	}

	private boolean isDiffMode() {
		return viewOptions.isDiffMode();
	}

	private List<MetadataResource> computeDiffStatus(List<MetadataResource> sourceResources,
			List<MetadataResource> targetResources, boolean includeTarget) {

		Map<String, MetadataResource> sourceMap = null;

		// Every source item is looked up in the target by type and full name.
		for (MetadataResource item : sourceResources) {
			updateDiffStatus(item);
		}

		// components present only in the target are added as deleted
		if (includeTarget) {
			sourceMap = new StringMap<>();
			for (MetadataResource item : sourceResources) {
				sourceMap.put(item.getUniqueKey(), item);
			}
			for (MetadataResource item : targetResources) {
				if (!sourceMap.containsKey(item.getUniqueKey())) {
					item.setDiffStatus(DiffStatus.deleted);
					// Deleted rows point their other resource at themselves, so the target columns
					// and the diff-mode filter have a value to read.
					item.setOtherResource(item);
					sourceResources.add(item);
				}
			}

		}
		return sourceResources;
	}

	private void updateDiffStatus(MetadataResource item) {
		// Dereferences targetConn, so it is only valid while a target connection is set. The row
		// is redrawn once the status is known.
		item.setOtherResource(targetConn.getMetadataComponent(item.getType(), item.getFullName()));

		item.setDiffStatus(diffStatusOf(item, item.getOtherResource()));
		Utils.runInUiThread(() -> refreshResourceRow(item));
	}

	/**
	 * Uses modification dates only. No counterpart means added; equal dates mean same; anything
	 * else is not_calculated until a content fetch decides. For example, source and target dated
	 * one minute apart give not_calculated.
	 */
	private DiffStatus diffStatusOf(MetadataResource mine, MetadataResource other) {
		if (other == null)
			return DiffStatus.added;
		if (mine == null)
			return DiffStatus.deleted;

		if (mine.getLastModifiedDate() == null || other.getLastModifiedDate() == null)
			return DiffStatus.not_calculated;

		if (mine.getLastModifiedDate().equals(other.getLastModifiedDate()))
			return DiffStatus.same;
		return DiffStatus.not_calculated;
	}

	private SfdcConn activeConnection() {
		// Target-based views read from the target; all other views read from the source.
		return viewOptions.isTargetBased() ? targetConn : sourceConn;
	}

	/**
	 * Org-local components pass when the options include them. Packaged components pass when
	 * packaged components are included and the package list is either empty or contains the
	 * namespace, ignoring case. Everything else is excluded.
	 */
	private boolean matchesOptions(MetadataResource res, String sourceOrgNS, MetadataComponentsOptions options) {
		boolean isLocal = MetadataUtils.isOrgLocal(sourceOrgNS, res.getNamespace());
		if (options.isIncludeOrgLocal() && isLocal)
			return true;

		if (options.isIncludePackaged() && !isLocal) {
			if (options.getIncludePackages().isEmpty())
				return true;
			return Dtils.containsIgnoreCase(options.getIncludePackages(), res.getNamespace());
		}

		return false;
	}

	private void updateStatusLabel() {
		// Without types the status is a prompt, not a count.
		if (typeFilters.isEmpty()) {
			filterBar.setStatus("Select one or more types to see the list");

			return;
		}

		int totalTypes = this.allResources.size();
		int shownItems = componentTable.getFilteredCount();

		// For example, 120 loaded rows with 30 passing the filters read "Showing 30 of 120
		// Components".
		String msg = totalTypes == shownItems ?
				("Showing " + totalTypes + " Components") :
				("Showing " + shownItems + " of " + totalTypes + " Components");

		filterBar.setStatus(msg);
	}

	public List<MetadataResource> getSelectedResources() {
		// Returns the live selection list, not a copy.
		return selectedResources;
	}

	public List<MetadataResource> copyResources() {
		return getSelectedResources().stream().map(rs -> copyResource(rs)).collect(Collectors.toList());
	}

	public List<MetadataResource> getResources() {
		return selectedResources;
	}

	/**
	 * Copies only the identity fields. Diff status, dates, id and the other-resource link are not
	 * carried over.
	 */
	private MetadataResource copyResource(MetadataResource resource) {
		MetadataResource metadataResource = new MetadataResource();
		metadataResource.setFullName(resource.getFullName());
		metadataResource.setFileName(resource.getFileName());
		metadataResource.setName(resource.getName());
		metadataResource.setNamespace(resource.getNamespace());
		metadataResource.setParent(resource.getParent());
		metadataResource.setType(resource.getType());
		return metadataResource;
	}

	/**
	 * Builds the layout once. A null resourceMapper marks a panel that has not been built yet, so
	 * later calls do nothing.
	 */
	@Override
	public void init() {
		if (resourceMapper == null) {
			buildLayout(this);
			layout(true);
		}
	}

}
