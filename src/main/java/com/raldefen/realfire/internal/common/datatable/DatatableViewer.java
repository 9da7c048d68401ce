/*
 * Builds a data grid on a JFace tree from a DataTableBuilder config and keeps the config, a
 * DatatableModel (filterState) and the viewer in step. The constructor creates the model first,
 * then records the original columns, then builds the viewer, its columns, listeners and context
 * menu. Records enter through setItems, which stores them in filterState. From there, every path
 * goes through updateView, which makes the filtered records the viewer input. Selection changes
 * are debounced into showPreview, which publishes a record-preview event and calls the selection
 * handler. Column layouts are saved and restored through TableSettings only when licensed, and
 * resetColumns rebuilds the whole UI from the original column list.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FilterOptions;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.common.TreeViewerFactory;
import com.raldefen.realfire.internal.common.actions.AutoFitColumnAction;
import com.raldefen.realfire.internal.common.actions.FitRowsAction;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.widgets.PatternLeafFilter;
import com.raldefen.realfire.internal.common.widgets.PreservingTreeViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.export.ExportMenu;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.settings.DebugSettings;
import com.raldefen.realfire.internal.ui.ExplorerContextMenus;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.action.OpenSalesforceIdAction;
import com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.ResourceManager;

public class DatatableViewer<T> extends SubscribedPanel {
    DataTableBuilder<T> config;
    TreeViewer viewer;
    private CheckboxTreeViewer checkboxViewer;
    private TableSettings layoutMode = TableSettings.INSTANCE;
    private Tree tree;
    private VirtualContentProvider<T> contentProvider;
    private DatatableModel<T> filterState;
    private List<ColumnItem> columnInfos;
    private List<ColumnDefinition<T>> originalItems;
    private Composite container;
    private Map<String, Integer> columnWidths = new HashMap<>();
    private TextFilter textFilter = new TextFilter(false);
    private String searchText;
    private Function<Void> debouncedRefresh;

    /**
     * The order matters: filterState must exist before initUi, because the content provider and
     * column label providers read it. captureColumnWidths can only run once initUi has created the
     * columns.
     */
    public DatatableViewer(Composite parent, DataTableBuilder<T> config) {
        super(parent);
        this.config = config;
        this.config.isHierarchical();
        this.filterState = new DatatableModel<>(config);
        // With blank booleans set, the model is told how to show empty boolean values before any
        // column is formatted.
        filterState.setBlankBooleans(true);
        initItems();
        this.container = new SubscribedPanel(this);
        initUi();
        captureColumnWidths();
        Utils.isDarkTheme();
    }

    private void initItems() {
        // These label and width pairs are the default layout that resetColumns gives back to
        // TableSettings.
        columnInfos = config.getColumns().stream().map(col -> new ColumnItem(col.getUILabel(), col.getWidth())).collect(Collectors.toList());
        // The column definitions are kept here so resetColumns can put them back into the config
        // after a saved layout has changed it.
        originalItems = Dtils.listOf(config.getColumns());
    }

    private void initUi() {
        this.createViewer();
        this.configureViewer();
        this.configureListeners();
    }

    private void createViewer() {
        // The style bits are fixed before the viewer exists, because SWT styles cannot change
        // later. MULTI is added unless single selection is configured, and VIRTUAL is added for
        // lazily filled trees.
        int style = SWT.BORDER | SWT.FULL_SELECTION;
        if (!config.isSingleSelection()) {
            style |= SWT.MULTI;
        }
        if (config.isVirtual()) {
            style |= SWT.VIRTUAL;
        }
        // A checkable grid always uses a CheckboxTreeViewer, even if searchable is also set. The
        // search box is only built on the non-checkable path.
        if (config.isCheckable()) {
            checkboxViewer = new CheckboxTreeViewer(container, style);
            viewer = checkboxViewer;

            if (config.getCheckStateFunction() != null) {
                checkboxViewer.setCheckStateProvider(new CheckStateProvider(this));
            }
            if (config.getCheckStateHandler() != null) {
                checkboxViewer.addCheckStateListener(event -> {
                    // The handler can veto a user's check. When it returns false, the box is set
                    // back to its previous state.
                    boolean accept = config.getCheckStateHandler().apply((T) event.getElement(), event.getChecked());
                    if (!accept) {
                        checkboxViewer.setChecked(event.getElement(), !event.getChecked());
                    }
                });
            }
            if (config.getCheckListener() != null) {
                // This listener is registered after the veto listener and receives every checked
                // element, not just the one that changed.
                checkboxViewer.addCheckStateListener(
                        event -> config.getCheckListener().accept((List<T>) (List<?>) Arrays.asList(checkboxViewer.getCheckedElements())));
            }

        } else if (config.isSearchable()) {
            // The factory builds the viewer together with a search field whose filter comes from
            // createSearchFilter.
            viewer = new TreeViewerFactory(container, new FilterOptions(), style, createSearchFilter(), true).getViewer();

        } else {
            viewer = new PreservingTreeViewer(container, style);
        }

        // Tooltip support is needed before the column label providers' tooltip texts are shown.
        ColumnViewerToolTipSupport.enableFor(viewer);
        tree = viewer.getTree();

        tree.setLayoutData(Utils.fillGridData());
    }

    private void configureListeners() {
        // A saved layout is applied to the config only for licensed users whose debug setting
        // leaves it on. This runs before the column list is read on the next line, so any change
        // it makes to the config affects which columns are created.
        if (LicenseFeatures.INSTANCE.isLicensed()) {
            if (!DebugSettings.INSTANCE.isColumnLayoutDisabled()) {
                layoutMode.applyLayout(config);
            }
        }
        List<ColumnDefinition<T>> columns = config.getColumns();
        // The row number column is created first, so it always has column index 0.
        if (config.isShowRowNumbers()) {
            addRowNumberColumn();
        }
        // When searchText is blank every column is added. Otherwise only columns whose label
        // matches textFilter are added.
        columns.stream()
                .filter(col -> Dtils.isBlank(searchText) || textFilter.matches(col.getUILabel()))
                .forEach(col -> addColumn(col));
    }

    private void addRowNumberColumn() {
        Runnable task = null;
        Supplier<T> fetch = null;
        TreeViewerColumn rowColumn = new TreeViewerColumn(viewer, SWT.NONE);
        TreeColumn column2 = rowColumn.getColumn();
        // The row number column is fixed at 50 pixels and cannot be moved, so it stays at the left
        // edge. It is not sortable or editable.
        column2.setText("Row#");
        column2.setWidth(50);
        column2.setMoveable(false);
        column2.setResizable(true);

        RowNumberLabelProvider p = new RowNumberLabelProvider(this);
        rowColumn.setLabelProvider(p);
    }

    private void configureViewer() {
        // Hash lookup makes element-to-item mapping fast, but elements must have consistent equals
        // and hashCode, or refresh, update and select will miss them.
        viewer.setUseHashlookup(true);

        if (config.getLabelProvider() != null) {
            viewer.setLabelProvider(new CustomLabelProvider(this));
        }
        // Grid lines are drawn only when there is more than one column.
        tree.setLinesVisible(config.getColumns().size() > 1);
        tree.setHeaderVisible(config.isHeaderVisible());
        tree.setFont(Utils.getGridFont());

        // A virtual grid gets its rows from VirtualContentProvider. Otherwise
        // DatatableContentProvider serves rows from filterState.
        if (config.isVirtual()) {
            this.contentProvider = new VirtualContentProvider<>(config, viewer);
            viewer.setContentProvider(contentProvider);
        } else {
            viewer.setContentProvider(new DatatableContentProvider<>(config, filterState));
        }

        addContextMenu((IMenuListener) (m) -> {
            // The config's menu contributor runs before the built-in grid entries, so its items
            // appear at the top of the menu.
            if (config.getMenuContributor() != null) {
                MenuBuilder menuX = new MenuBuilder(m);
                config.getMenuContributor().accept(menuX);
            }
        });

        tree.addMouseListener(Utils.createMouseAdapter(e -> {
            // The open handler is skipped when nothing is selected. The Enter key path below has
            // no such check and passes even an empty list.
            if (this.config.getOpenHandler() != null && !this.getSelectedItems().isEmpty()) {
                this.config.getOpenHandler().accept(this.getSelectedItems());
            }
        }));

        // selection changes are debounced before the preview and selection handler run
        Function<Void> fx = () -> {
            Utils.runInUiThread(() -> {
                showPreview();
            });
            return null;
        };
        // With a 500 ms debounce, a burst of selection events, such as arrow-key scrolling,
        // produces one showPreview call after the last event. The debounced call may run off the
        // UI thread, so it is wrapped in runInUiThread.
        this.debouncedRefresh = $.debounce(fx, 500);
        this.tree.addSelectionListener(Utils.createSelectionAdapter((SelectionEvent e) -> {
            debouncedRefresh.apply();
        }));

        tree.addKeyListener(Utils.createKeyListener(e -> {
            if (e.keyCode == SWT.CR && config.getOpenHandler() != null) {
                this.config.getOpenHandler().accept(getSelectedItems());
            }
        }));

        // Drag and drop is enabled only when a drop handler is configured. Drag and drop each get
        // their own DragDropListener but share the same operations and DatatableTransfer type.
        if (this.config.getDropHandler() != null) {
            int operations = DND.DROP_COPY | DND.DROP_MOVE;
            Transfer[] transferTypes = new Transfer[]{DatatableTransfer.INSTANCE};
            DragDropListener<T> dragListener = new DragDropListener<T>(this.config, this);
            DragDropListener<T> dropListener2 = new DragDropListener<T>(this.config, this);
            viewer.addDragSupport(operations, transferTypes, dragListener);
            viewer.addDropSupport(operations, transferTypes, dropListener2);
        }
    }

    private void showPreview() {
        List<T> list = getSelectedItems();
        if (config.getConnection() != null) {
            if (RecordPreviewView.isEnabled()) {
                // Each selected row's text across all columns is joined with spaces. For example,
                // rows with cells "001","Red" and "002","Blue" give " 001 Red  002 Blue". The
                // preview event is published only when this text is not blank.
                String keyfield = Arrays.asList(viewer.getTree().getSelection()).stream().map(i -> Dtils.emptyIfNull(getRowText(i))).collect(Collectors.joining(" "));
                if (!Dtils.isBlank(keyfield)) {
                    EventService.INSTANCE.publish(EventType.RecordPreview_Show, new RecordPreviewRequest(this.config.getConnection(), keyfield));
                }
            }
        }
        // The selection handler runs whether or not a connection or preview exists, and it also
        // runs with an empty list.
        if (config.getSelectionHandler() != null) {
            config.getSelectionHandler().accept(list);
        }
    }

    private String getRowText(TreeItem row) {
        StringBuilder sb = new StringBuilder();
        // A space is put before every cell, so the result always starts with a space unless the
        // tree has no columns.
        for (int i = 0; i < viewer.getTree().getColumnCount(); i++) {
            sb.append(" ").append(row.getText(i));
        }
        return sb.toString();
    }

    private void addColumn(ColumnDefinition<T> item) {
        // The text, image and sort order all come from filterState. Background and foreground
        // colours each get a ColumnRenderer built from the column's colour and the table's colour.
        // The foreground renderer also gets a default colour and the update-tracking colour
        // provider.
        this.createColumn(item, item.getUILabel(), item.getWidth(), SWT.NONE, this.createColumnLabelProvider(
                item,
                (rec) -> filterState.formatValueString(item, rec),
                (rec) -> filterState.getImage(item, rec),
                new ColumnRenderer(item.getBackgroundColor(), config.getBackgroundColor(), null, null),
                new ColumnRenderer(item.getForegroundColor(), config.getForegroundColor(), config.getDefaultForegroundColor(), this.createColorProvider(item))
        ), filterState.getComparator(item));
    }

    private java.util.function.Function<T, Color> createColorProvider(ColumnDefinition<T> item) {
        // Only editable or update-tracked columns get a provider. For any other column the result
        // is null, so no update highlighting is applied.
        if (item.isEditable() || item.isTrackUpdates()) {
            return (rec) -> {
                // Rows that do not implement CrudStatusProvider, or whose field is unchanged, get
                // null here, so a colour is used only for changed cells.
                if (rec instanceof CrudStatusProvider) {
                    CrudStatusProvider p = (CrudStatusProvider) rec;
                    if (p.isUpdated(item.getFieldName())) {
                        return UIResources.getColorUpdatedDark1();
                    }
                }
                return null;
            };
        } else {
            return null;
        }
    }

    private ColumnLabelProvider createColumnLabelProvider(ColumnDefinition<T> column, java.util.function.Function<T, Object> textProvider, java.util.function.Function<T, Image> imageProvider, java.util.function.Function<T, Color> bgColorProvider, java.util.function.Function<T, Color> fgColorProvider) {
        return new ColumnValueLabelProvider(this, textProvider, imageProvider, bgColorProvider, fgColorProvider, column);
    }

    public ViewerColumn createColumn(ColumnDefinition<T> columnDef, String text, int width, int style, ColumnLabelProvider labelProvider, Comparator<T> sorter) {
        // The style parameter is not used to create the column. It is only passed on to
        // SortableColumn.
        TreeViewerColumn col = new TreeViewerColumn(this.viewer, SWT.NONE);
        Item column = col.getColumn();
        column.setText(text);
        if (column instanceof TreeColumn) {
            TreeColumn column3 = (TreeColumn) column;
            column3.setWidth(width);
            column3.setMoveable(true);
            column3.setResizable(true);
            LabelAlignment align = columnDef.getAlignment();
            // Only center and right are mapped explicitly. Every other alignment value falls back
            // to SWT.LEFT.
            switch (align) {
                case center:
                    column3.setAlignment(SWT.CENTER);
                    break;
                case right:
                    column3.setAlignment(SWT.RIGHT);
                    break;

                default:
                    column3.setAlignment(SWT.LEFT);
            }

        } else {
            TableColumn column4 = (TableColumn) column;
            column4.setWidth(width);
            column4.setMoveable(true);
            column4.setResizable(true);
        }
        col.setLabelProvider(labelProvider);

        if (columnDef.isSortable()) {
            // Sorting works on filterState's filtered records, and the reset callback empties and
            // reloads the viewer through clearContent.
            SortableColumn<T> sortableColumn = new SortableColumn<>(viewer, labelProvider, column, style, sorter);
            sortableColumn.setItemsSupplier(() -> filterState.getFilteredRecords());
            sortableColumn.setConfig(this.config);
            sortableColumn.setResetCallback(() -> {
                this.clearContent();
            });
        }
        col.getColumn().addControlListener(new ColumnResizeListener(this));
        // A cell is editable only when both the column and the whole table allow editing.
        if (columnDef.isEditable() && this.config.isEditable()) {
            if (columnDef.getEditorValueSetter() == null) {
                // A value setter is required for an editable column. Without one, construction
                // fails at once rather than at the first edit.
                throw new BusinessException("Editing is enabled for column " + columnDef.getUILabel() + " but editor value setter is null");
            }
            if (columnDef.getEditorValueGetter() == null) {
                // With no editor-specific getter, the editor reads the same value that the column
                // displays.
                columnDef.setEditorValueGetter(columnDef.getValueGetter());
            }
            col.setEditingSupport(this.createEditingSupport(columnDef));
        }

        return col;
    }

    private void clearContent() {
        // The input is set to an empty list first, and updateView then sets the filtered records
        // as the input again.
        viewer.setInput(new ArrayList<T>());
        updateView();
    }

    private EditingSupport createEditingSupport(ColumnDefinition<T> columnDef) {
        EditingColumn editor;
        // A column with an items provider or a fixed item list gets a combo editor. Any other
        // column gets a text editor.
        if (columnDef.getItemsProvider() != null || !columnDef.getItems().isEmpty()) {
            editor = new ComboCellEditor<T>(this.viewer, columnDef);
        } else {
            editor = new TextEditingSupport<T>(this.viewer, columnDef);
        }
        // The editor is also stored on the column definition, so code holding only the definition
        // can reach it.
        columnDef.setEditingSupport(editor);
        return editor;
    }

    protected void saveColumnWidths() {
        // Layouts are saved only for licensed users, which matches the licence check that guards
        // applying them.
        if (!LicenseFeatures.INSTANCE.isLicensed()) {
            return;
        }
        Dtils.runQuietly(() -> {
            List<TreeColumn> columns = new ArrayList<>();
            // getColumnOrder gives the visual order, so the saved layout keeps any columns the
            // user has moved.
            for (int colIndex : this.tree.getColumnOrder()) {
                columns.add(this.tree.getColumn(colIndex));
            }
            this.layoutMode.saveLayout(this.config, columns.stream()
                    .map(col -> new ColumnItem(col.getText(), col.getWidth() <= 0 ? this.columnWidths.get(col.getText()) : col.getWidth()))
                    .collect(Collectors.toList()));
        });
    }

    private void addContextMenu(final IMenuListener menuListener) {
        // The same Point instance goes to the mouse listener and to fillMenu. The cell lookup in
        // populateMenu therefore uses whatever coordinates the listener last stored there.
        Point point = new Point(0, 0);

        viewer.getControl().addMouseListener(new ContextMenuMouseListener(this, point));
        MenuManager menuManager = new MenuManager();
        // With remove-all-when-shown set, the menu is emptied and rebuilt through fillMenu every
        // time it opens, so it always reflects the current selection and filter.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(m -> {
            fillMenu(menuListener, point, m);
        });
        final Menu menu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }

    private void fillMenu(final IMenuListener menuListener, Point point, IMenuManager m) {
        // The caller's listener runs first, then the shared explorer entries, then the grid
        // entries. Any exception is reported with the table name instead of leaving a broken menu.
        try {
            if (menuListener != null) {
                menuListener.menuAboutToShow(m);
            }
            MenuBuilder menu = new MenuBuilder(m);
            List<T> items = getSelectedItems();
            ExplorerContextMenus.addTreeMenuWithCallback(null, menu, Dtils.firstOrNull(items), (List) items, config.getCopyMenu());

            populateMenu(point, menu);
        } catch (Exception ex) {
            Utils.handleErrorWithContext("Exception while showing menu for table " + config.getName() + ". Error: " + ex.toString(), ex);
        }
    }

    private void addFilterMenu(MenuBuilder menu) {
        MenuBuilder m = menu.addMenu("Grid Filters");
        // A "Clear Filter" entry appears only while a filter is active, and it names that filter.
        if (filterState.getFilter() != null) {
            // add clear filter
            m.addItem("Clear Filter (" + filterState.getFilter().getName() + ")", () -> {
                applyFilter(null);
            });
            m.addSeparator();
        }
        // With no configured filters, the submenu holds only the clear entry, or nothing if no
        // filter is active.
        if (config.getFilters().isEmpty()) {
            return;
        } else {
            config.getFilters().forEach(filter -> {
                // A filter with a blank name or the name "-" becomes a separator instead of a menu
                // item.
                if (Dtils.isBlank(filter.getName()) || filter.getName().equals("-")) {
                    m.addSeparator();
                } else {
                    m.addItem(filter.getName(), () -> {
                        applyFilter(filter);
                    });
                }
            });
            m.addSeparator();
        }
    }

    private void populateMenu(Point point, MenuBuilder menu) {
        Supplier<List<T>> filteredItems = () -> filterState.getRecords();
        Supplier<List<T>> selectedItemsFn = () -> getSelectedItems();
        boolean selected = false;
        // The selection and item-count flags are computed once, when the menu is built. hasItems
        // looks only at top-level tree items.
        if (viewer.getSelection() != null && ((IStructuredSelection) viewer.getSelection()).size() > 0) {
            selected = true;
        }
        boolean hasItems = false;
        if (viewer instanceof TreeViewer) {
            if (viewer.getTree().getItems().length > 0) {
                hasItems = true;
            }
        }

        // The cell under the stored point drives the ID, "View Value" and single-column export
        // entries. If there is no cell, those entries are left out.
        ViewerCell cell = viewer.getCell(point);
        menu.addSeparator();
        if (cell != null && Utils.isValidId(cell.getText())) {
            menu.addAction(new OpenSalesforceIdAction(cell.getText()));
            menu.addSeparator();
        }
        menu.addSeparator();
        if (cell != null) {
            menu.addAction(Utils.createAction("View Value", () -> {
                Utils.showInfoWithValue("Value of [" + viewer.getTree().getColumn(cell.getColumnIndex()).getText() + "]", cell.getText());
            }));
        }
        addDataMenu(menu, cell);
        addActionMenu(menu, cell, filteredItems, selectedItemsFn, selected, hasItems);
        // The grid filter submenu needs both a Professional Plus licence and grid filters enabled
        // in the config.
        if (LicenseFeatures.INSTANCE.isProfessionalPlus() && config.isGridFiltersEnabled()) {
            addFilterMenu(menu);
        }
    }

    private void addDataMenu(MenuBuilder menu, ViewerCell cell) {
        // Both suppliers are lazy, so rows are turned into Records only when an export entry
        // actually runs.
        Supplier<List<Record>> exportAllRecords = () -> toRecords(filterState.getFilteredRecords());
        Supplier<List<Record>> exportRecords = () -> toRecords(getSelectedItems());
        List<Field> fields = getFields();
        List<Field> selectedCellFields = findCellFields(fields, cell);
        new ExportMenu().addMenuItems(config.getExportName(), menu, selectedCellFields, fields, getSelectedItems().size(), filterState.getFilteredRecords().size(), exportRecords, exportAllRecords, config.getCopyMenu(), config.getExportOptions());
    }

    private List<Field> findCellFields(List<Field> fields, ViewerCell cell) {
        if (cell == null) {
            return fields;
        }
        // A cell whose header matches no field, such as the Row# column, falls back to exporting
        // all fields.
        Field cellField = findField(fields, cell);
        if (cellField == null) {
            return fields;
        } else {
            return Dtils.listOf(cellField);
        }

    }

    private Field findField(List<Field> fields, ViewerCell cell) {
        TreeColumn column = viewer.getTree().getColumn(cell.getColumnIndex());
        // Fields are matched by header text, which works because getFields names each field after
        // its column's UI label.
        return (Field) fields.stream().filter(field -> field.getName().equals(column.getText())).findFirst().orElse(null);
    }

    private List<Field> getFields() {
        List<Field> fields = config.getColumns().stream().map(col -> {
            // Each field takes the column's UI label as its name and the field type of the
            // column's type.
            return new Field(col.getUILabel(), col.getType().getFieldType());
        }).collect(Collectors.toList());
        return fields;
    }

    private List<Record> toRecords(List<T> items) {
        return Utils.nonNullList(items).stream().map(item -> {
            Record r = new Record();
            config.getColumns().forEach(field -> {
                Object x = null;
                // An export getter, if present, wins over the display value getter. Values are
                // stored under the column's UI label, so they line up with getFields.
                if (field.getExportValueGetter() != null) {
                    x = field.getExportValueGetter().apply(item);
                } else {
                    x = field.getValueGetter().apply(item);
                }
                r.set(field.getUILabel(), x);
            });
            return r;
        }).collect(Collectors.toList());
    }

    private void addActionMenu(MenuBuilder menu, ViewerCell cell, Supplier<List<T>> filteredItems, Supplier<List<T>> selectedItemsFn, boolean selected, boolean hasItems) {
        MenuBuilder actions = menu.addMenu("Grid Actions");
        // The row and column counts shown in this entry are read when the menu is built.
        actions.addNoOpItem("Columns: " + Utils.getColumnCount(viewer) + ", Rows: " + Utils.getRowCount(viewer));
        actions.addSeparator();

        ExpandAllAction expandAction = new ExpandAllAction(this, "Expand All", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/expand_all.png"));
        ExpandToLevelAction expandToLevelAction = new ExpandToLevelAction(this, "Expand Down", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/expand.gif"));
        CollapseAllAction collapseAction = new CollapseAllAction(this, "Collapse All", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/icons2/collapseall.png;icons2/collapseall_dark.png"));
        CollapseDownAction collapseDownAction = new CollapseDownAction(this, "Collapse Down", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/collapse.gif"));

        // Expand and collapse actions are offered only for hierarchical grids, and expanding also
        // needs the grid to be expandable. Collapse is always offered when hierarchical.
        if (viewer instanceof TreeViewer && config.isHierarchical()) {
            if (config.isExpandable()) {
                actions.addAction(expandAction);
                actions.addAction(expandToLevelAction);
            }
            actions.addAction(collapseAction);
            actions.addAction(collapseDownAction);
        }

        actions.addContribution((new Separator()));

        // Auto-fitting columns is offered only when the viewer has columns, and fitting rows only
        // when the tree has top-level items.
        if (Utils.getColumnCount(viewer) > 0) {
            AutoFitColumnAction fitColumnsAction = new AutoFitColumnAction(viewer);
            actions.addAction(fitColumnsAction);
        }

        if (hasItems) {
            FitRowsAction fitRowsAction = new FitRowsAction(viewer);
            actions.addAction(fitRowsAction);
        }
        actions.addContribution(new Separator());

        actions.addAction(Utils.createAction("Reset Columns", () -> {
            resetColumns();
        }));
    }

    private void resetColumns() {
        // The original definitions are restored before the rebuild, so configureListeners
        // recreates exactly those columns. The saved layout is removed first so it cannot reorder
        // them again.
        this.config.setColumns(Dtils.listOf(this.originalItems));
        this.layoutMode.setDefaultLayout(this.config, columnInfos);
        layoutMode.removeLayout(this.config.getName());
        // The old viewer and its columns are disposed before initUi creates new ones in the same
        // container. After that, layout and updateView show the current filtered records.
        Utils.disposeChildren(this.container);
        this.initUi();
        this.container.layout();
        this.updateView();
    }

    @Override
    protected void checkSubclass() {
    }

    public List<T> getSelectedItems() {
        try {
            // Any failure while reading the selection is printed and turned into an empty list, so
            // callers never receive null.
            return Utils.getSelectedElements(viewer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public T getSelectedItem() {
        return Utils.getSelectedElement(viewer);
    }

    public boolean hasSelection() {
        return !this.getSelectedItems().isEmpty();
    }

    public void setItems(List<T> items) {
        // After new records are stored, the current text filter is applied again, so rows added
        // later are still filtered by the active search pattern.
        this.filterState.setRecords(Utils.nonNullList(items));
        updateView();
        setPatternFilter(this.filterState.getTextFilterValue());
    }

    private void updateView() {
        // All public refresh paths return early once the control is disposed, so late async
        // callbacks are harmless.
        if (Utils.isDisposed2(viewer.getControl())) {
            return;
        }
        viewer.setInput(this.filterState.getFilteredRecords());
        // Unless keepSelection is set, each view update clears the selection through select(null),
        // which also calls the selection handler with an empty list.
        if (!this.config.isKeepSelection()) {
            select(null);
        }

        // In the light theme, a filtered grid gets a tinted background and an unfiltered one goes
        // back to the default. The dark theme background is never changed here.
        if (!Utils.isDarkTheme()) {

            if (filterState.isFiltered()) {
                getTree().setBackground(UIResources.getColorFilterBg());
            } else {
                getTree().setBackground(null);
            }
        }
    }

    public Tree getTree() {
        return tree;
    }

    public void clearSelection() {
        select(null);
    }

    public void select(T rec) {
        // Unlike user clicks, this calls the selection handler directly, without the debounce and
        // without a preview event.
        viewer.setSelection(rec == null ? new StructuredSelection() : new StructuredSelection(rec));
        if (config.getSelectionHandler() != null) {
            config.getSelectionHandler().accept(rec == null ? new ArrayList<>() : Dtils.listOf(rec));
        }
    }

    public void setSelectedItems(List<T> items) {
        // A null or empty list clears the selection. The handler receives an empty list for null,
        // otherwise the given list.
        viewer.setSelection(items == null || items.isEmpty() ? new StructuredSelection() : new StructuredSelection(items));
        if (config.getSelectionHandler() != null) {
            config.getSelectionHandler().accept(items == null ? new ArrayList<>() : items);
        }
    }

    public TreeViewer getViewer3() {
        return viewer;
    }

    public void expandAll() {
        viewer.expandAll();
    }

    public void reveal(Object item) {
        viewer.reveal(item);
    }

    public void refreshAll() {
        if (Utils.isDisposed2(viewer.getControl())) {
            return;
        }
        this.config.isKeepSelection();
        Utils.runAndLog((CheckedRunnable) () -> {
            viewer.refresh(true);
        });
    }

    public void refresh(Object item) {
        if (Utils.isDisposed2(viewer.getControl())) {
            return;
        }
        this.config.isKeepSelection();
        Utils.runAndLog((CheckedRunnable) () -> {
            viewer.refresh(item);
        });
    }

    public void update(Object item) {
        if (Utils.isDisposed2(viewer.getControl())) {
            return;
        }
        this.config.isKeepSelection();
        Utils.runAndLog((CheckedRunnable) () -> {
            // The update is skipped while the viewer is busy, so a call made during the viewer's
            // own refresh is dropped rather than run again. Errors are logged by runAndLog.
            if (!viewer.isBusy()) {
                viewer.update(item, null);
            }
        });
    }

    @Override
    public boolean setFocus() {
        return viewer.getTree().setFocus();
    }

    public void setPatternFilter(String pattern) {
        // The model stores the pattern and calls updateView through the callback to show the new
        // filtered rows.
        filterState.setTextFilter(pattern, () -> updateView());
    }

    private PatternLeafFilter<T> createSearchFilter() {
        return new PatternSearchFilter<T>(this, value -> {
            // Each row's search text is its searchable columns' values, turned to strings and
            // joined with spaces. For example, searchable Name "Red" and City "Oslo" give "Red
            // Oslo".
            return config.getColumns().stream()
                    .filter(col -> col.isSearchable())
                    .map(col -> {
                        Object obj = col.getValueGetter().apply(value);
                        return TypeUtils.toString(obj);
                    }).collect(Collectors.joining(" "));
        });
    }

    private void captureColumnWidths() {
        // Widths are keyed by header text. Columns that share a header text therefore keep only
        // the last width.
        for (TreeColumn col : tree.getColumns()) {
            columnWidths.put(col.getText(), col.getWidth());
        }
    }

    /**
     * Rows the predicate rejects are hidden, ahead of the saved and text filters.
     */
    public void setRecordFilter(Predicate<T> recordFilter) {
        config.setRecordFilter(recordFilter);
        filterState.applyFilter(() -> updateView());
    }

    public void applyFilter(DatatableFilter filter) {
        filterState.setFilter(filter);
        updateView();
    }

    public Viewer getViewer() {
        return viewer;
    }

    public DatatableFilter getActiveFilter() {
        return filterState.getFilter();
    }

    public List<T> getRecords() {
        return filterState.getRecords();
    }

    public List<T> getFilteredRecords() {
        return filterState.getFilteredRecords();
    }

    public int getFilteredCount() {
        return filterState.getFilteredRecords().size();
    }

    public void setChecked(List<T> items, boolean checked) {
        // This needs a checkable config. Without one, checkboxViewer is null.
        for (T item : items) {
            checkboxViewer.setChecked(item, checked);
        }
    }

    public boolean isSingleItem() {
        if (this.getSelectedItems().size() == 1) {
            return true;
        }
        return false;
    }

    public List<ProsetResourceType> getCheckedResourceTypes() {
        // Every checked element is cast to ProsetResourceType, so this only works for grids whose
        // rows are of that type.
        Object[] arr = checkboxViewer.getCheckedElements();
        return Arrays.asList(arr).stream().map(i -> (ProsetResourceType) (i)).collect(Collectors.toList());
    }

}
