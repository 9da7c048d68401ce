/*
 * Shows a table of field descriptions for one or more objects of a connection, under a toolbar for
 * picking objects, refreshing and filtering. With a non-blank object name the widget is tied to
 * that object and the picker is left out; otherwise the object list starts empty and a hint panel
 * stands where the table will go. The first pick disposes the hint and builds the table, and every
 * pick reloads the fields. Field descriptions are fetched in parallel under a progress monitor,
 * then the fields list is swapped in and the filter re-applied on the UI thread. fieldTable stays
 * null until buildTable runs, and applyFilter checks for that.
 */
package com.raldefen.realfire.internal.reports.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.focus.Navigator;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class FieldListWidget extends SubscribedComposite{
    // Object data
    private SalesforceConnection connection;
    /**
     * Starts empty in multi-object mode, or holds the one summary for the named object; the picker
     * replaces it as a whole.
     */
    private List<SobjectSummary> objects;
    /**
     * Fields of all current objects; a finished fetch replaces this reference with a new list,
     * while an empty object selection clears it in place.
     */
    private List<SobjectField> fields = new ArrayList<SobjectField>();
    /**
     * True when built for a named object: the picker and both object columns are left out, and the
     * object icon moves onto the Label column.
     */
    private boolean singleObject;

    // UI elements
    private Composite parent;
    private Toolbar filterBar;
    /**
     * Null until the first object selection; the menu contributor runs only once the table exists,
     * so it can use this without a check.
     */
    private DatatableViewer<SobjectField> fieldTable;
    private MessagePanel hintLabel;
    
    public FieldListWidget(Composite comp, SalesforceConnection conn, String sobjectName, boolean showHeader) {
        super(comp);
        
        this.connection = conn;
        // In fixed-object mode the single summary is read from the connection up front.
        this.objects = Dtils.isBlank(sobjectName) ? new ArrayList<>() : Dtils.listOf(conn.getSobjectSummary(sobjectName));
        this.singleObject = Dtils.isNotBlank(sobjectName);
        // With a header, the toolbar, hint and table all go inside a ConnectionPanel; without one
        // they go straight into this widget.
        this.parent = showHeader ? new ConnectionPanel(this, conn) : this;
        
        createFilterBar(parent);
        
        // Hint shown until the table is built for the selected objects.
        this.hintLabel = new MessagePanel(parent, "Select one or more objects whose fields needs to be shown.");
    }

    /**
     * Configures a read-only data table with its own search and toolbar turned off, then creates
     * it in comp; the column set depends on singleObject and on the license check.
     */
    private void buildTable(Composite comp) {
        DataTableBuilder<SobjectField> settings = new DataTableBuilder<>();         

        settings.setName(this.getClass().getCanonicalName());

        // Status text goes to the filter bar because the table's own toolbar is hidden.
        settings.setStatusConsumer(txt -> {
            filterBar.setStatus(txt);
        });

        settings.setEditable(false);
        // Searching is handled by the filter bar's search box, which feeds setPatternFilter in
        // applyFilter.
        settings.setSearchable(false);
        settings.setShowToolbar(false);
        // The context menu is filled by addTableMenuItems, which adds nothing when no row is
        // selected.
        settings.setMenuContributor(menu -> {
            addTableMenuItems(menu);
        });        
        settings.setTitle("Fields");

        // Open the given fields
        settings.setOpenHandler( c -> {
            Navigator.INSTANCE.openFields(connection, c);
        });
        
        // Object columns only help when fields of several objects share one table.
        if(!singleObject){
            // Object label and name are looked up on the connection per row through the object's
            // summary rather than stored on the field.
            settings.addColumn("Object Label", ColumnType.text, 150, col -> getObjectLabel(col), col -> ImageProvider.getObjectImage(col));
            settings.addColumn("Object Name", ColumnType.text, 150, col -> getObjectName(col));
        }        
        // The Label column carries the object icon only when the Object Label column, which
        // otherwise shows it, is absent.
        settings.addColumn("Label", ColumnType.text, 200, col -> col.getLabel(), col -> singleObject ? ImageProvider.getObjectImage(col) : null);
        settings.addColumn("Name", ColumnType.text, 200, col -> col.getName());        
        settings.addColumn("Type (Extended)", ColumnType.text, 275, col -> col.getTypeExtended());
        settings.addColumn("CRUD", ColumnType.text, 100, col -> col.getCrud());
        settings.addColumn("Documentation", ColumnType.text, 100, col -> col.getDocumentation());
        settings.addColumn("Description", ColumnType.text, 100, col -> col.getDescription());
        
        settings.addColumn("Required", ColumnType.boolean_, 100, col -> col.isRequired());  
        settings.addColumn("Length", ColumnType.number, 100, col -> Dtils.nullIfZero(col.getLength()));  
        settings.addColumn("Precision", ColumnType.number, 100, col -> Dtils.nullIfZero(col.getPrecision()));  
        settings.addColumn("Scale", ColumnType.number, 100, col -> Dtils.nullIfZero(col.getScale())); 
        settings.addColumn("Extra Type Info", ColumnType.text, 100, col -> col.getExtraTypeInfo());  
        settings.addColumn("Custom Field", ColumnType.boolean_, 100, col -> col.isCustom());  
        settings.addColumn("Inline Help", ColumnType.text, 200, col -> col.getInlineHelpText());  
        settings.addColumn("Controlling Field", ColumnType.text, 200, col -> col.getControllerName());  
        settings.addColumn("Calculated", ColumnType.boolean_, 100, col -> col.isCalculated()); 
        settings.addColumn("Calculated Formula", ColumnType.text, 100, col -> col.getCalculatedFormula());  
        settings.addColumn("Compound Field Name", ColumnType.text, 100, col -> col.getCompoundFieldName());  
        settings.addColumn("Case Sensitive", ColumnType.boolean_, 100, col -> col.isCaseSensitive());  
        settings.addColumn("Defaulted on Create", ColumnType.boolean_, 100, col -> col.isDefaultedOnCreate());  
        settings.addColumn("Default Value", ColumnType.text, 100, col -> col.getDefaultValue());  
        settings.addColumn("Default Value Formula", ColumnType.text, 100, col -> col.getDefaultValueFormula());  
        settings.addColumn("Deprecated", ColumnType.boolean_, 100, col -> col.isDeprecatedAndHidden());  
        settings.addColumn("Encrypted", ColumnType.boolean_, 100, col -> col.isEncrypted());  
        settings.addColumn("External Id", ColumnType.boolean_, 100, col -> col.isExternalId());  
        settings.addColumn("Unique", ColumnType.boolean_, 100, col -> col.isUnique());  
        settings.addColumn("Dependent Picklist", ColumnType.boolean_, 100, col -> col.isDependentPicklist());  
        settings.addColumn("Controlling Picklist", ColumnType.text, 100, col -> col.getControllerName());         
        settings.addColumn("Picklist Values Count", ColumnType.text, 75, col -> col.getPicklistValueCount());         
        
        settings.addColumn("Name Field", ColumnType.boolean_, 100, col -> col.isNameField());  
        settings.addColumn("Name Pointing", ColumnType.boolean_, 100, col -> col.isNamePointing());  
        settings.addColumn("Cascade Delete", ColumnType.boolean_, 100, col -> col.isCascadeDelete());  
        settings.addColumn("Autonumber", ColumnType.boolean_, 100, col -> col.isAutoNumber());  
        
        settings.addColumn("Createable", ColumnType.boolean_, 100, col -> col.isCreateable());  
        settings.addColumn("Updateable", ColumnType.boolean_, 100, col -> col.isUpdateable());          
        settings.addColumn("Aggregatable", ColumnType.boolean_, 100, col -> col.isAggregatable());          
        settings.addColumn("Filterable", ColumnType.boolean_, 100, col -> col.isFilterable());          
        settings.addColumn("Groupable", ColumnType.boolean_, 100, col -> col.isGroupable());          
        
        settings.addColumn("Html Formatted", ColumnType.boolean_, 100, col -> col.isHtmlFormatted());          
        settings.addColumn("Id Lookup", ColumnType.boolean_, 100, col -> col.isIdLookup());          
        settings.addColumn("Restricted Picklist", ColumnType.boolean_, 100, col -> col.isRestrictedPicklist());          
        settings.addColumn("Sortable", ColumnType.boolean_, 100, col -> col.isSortable());          
        settings.addColumn("Display Location in Decimal", ColumnType.boolean_, 100, col -> col.isDisplayLocationInDecimal());          
        
        settings.addColumn("High Scale Number", ColumnType.boolean_, 100, col -> col.isHighScaleNumber());          
        settings.addColumn("Permissionable", ColumnType.boolean_, 100, col -> col.isPermissionable());          
        settings.addColumn("Polymorphic Foreign Key", ColumnType.boolean_, 100, col -> col.isPolymorphicForeignKey());          
        settings.addColumn("Query By Distance", ColumnType.boolean_, 100, col -> col.isQueryByDistance());          
        
        settings.addColumn("Relationship Name", ColumnType.text, 100, col -> col.getRelationshipName());
        settings.addColumn("Write Requires Master Read", ColumnType.boolean_, 100, col -> col.isWriteRequiresMasterRead());
        settings.addColumn("Restricted Delete", ColumnType.boolean_, 100, col -> col.isRestrictedDelete());    
        settings.addColumn("Search Prefilterable", ColumnType.boolean_, 100, col -> col.isSearchPrefilterable());    
        
        // Id, namespace, audit and extra capability columns are added only when the license
        // reports professional plus.
        if(LicenseFeatures.INSTANCE.isProfessionalPlus()){
            settings.addColumn("Compact Layoutable", ColumnType.boolean_, 100, col -> col.isCompactLayoutable());
            settings.addColumn("Field History Tracked", ColumnType.boolean_, 100, col -> col.isFieldHistoryTracked());
            settings.addColumn("Indexed", ColumnType.boolean_, 100, col -> col.isIndexed());
            settings.addColumn("List Filterable", ColumnType.boolean_, 100, col -> col.isListFilterable());
            settings.addColumn("List Sortable", ColumnType.boolean_, 100, col -> col.isListSortable());
            settings.addColumn("List Visible", ColumnType.boolean_, 100, col -> col.isListVisible());
            settings.addColumn("Workflow Filterable", ColumnType.boolean_, 100, col -> col.isWorkflowFilterable());
            
            settings.addColumn("Id", ColumnType.text, 150, col -> col.getId());        
            settings.addColumn("Namespace", ColumnType.text, 100, col -> col.getNamespace());        
            settings.addColumn("Created By", ColumnType.text, 100, col -> col.getCreatedByName());  
            settings.addColumn("Created Date", ColumnType.datetime, 150, col -> col.getCreatedDate());  
            settings.addColumn("Modified By", ColumnType.text, 100, col -> col.getLastModifiedByName());
            settings.addColumn("Modified Date", ColumnType.datetime, 100, col -> col.getLastModifiedDate());
        }
        
        // The two type columns always come last, after any license-gated columns.
        settings.addColumn("Type (Derived)", ColumnType.text, 100, col -> col.getTypeDerived());
        settings.addColumn("Type (Sfdc)", ColumnType.text, 100, col -> col.getType());
        
        // The viewer is created as the last child of comp, so it sits below the toolbar once the
        // hint panel is gone.
        this.fieldTable = new DatatableViewer<SobjectField>(comp, settings);        
    }
    
    /**
     * Adds the right-click items only when rows are selected; each action reads the selection when
     * it is clicked, not when the menu is built.
     */
    private void addTableMenuItems(MenuBuilder menu) {        
        if(!fieldTable.hasSelection()){
            return;
        }
        menu.addItem("Open Fields", () -> 
            Navigator.INSTANCE.openFields(connection, fieldTable.getSelectedItems()));
        
        MenuBuilder openSfUi = menu.addSubMenu("Open Salesforce UI");
        openSfUi.addItem("Field Setup Page", () -> 
            Navigator.INSTANCE.openFieldSetupPages(connection, fieldTable.getSelectedItems()));
        
        // The object actions pass the object of each selected field, not the fields themselves.
        openSfUi.addItem("Object Home Page", () -> 
            connection.openObjectHomes(Dtils.map(fieldTable.getSelectedItems(), f -> f.getSobject())));
        
        openSfUi.addItem("Object Setup Page", () -> 
            connection.openObjectSetup(Dtils.map(fieldTable.getSelectedItems(), f -> f.getSobject())));
    }

    private String getObjectName(SobjectField sobjectField) {
        // Runs the summary lookup for each row through Dtils.tryOf, with null given as the
        // fallback value.
        return Dtils.tryOf(() -> connection.getSobjectSummary(sobjectField.getSobject()).getName(), null);
    }
    
    private String getObjectLabel(SobjectField sobjectField) {
        return Dtils.tryOf(() -> connection.getSobjectSummary(sobjectField.getSobject()).getLabel(), null);
    }

    /**
     * Initialize filter bar
     * 
     * @param parent Composite where the filter bar needs to be created
     */    
    private void createFilterBar(Composite parent) {
        // Items are added in display order: the object picker (multi-object mode only), refresh,
        // then the search box and the filter options. The picker reads the current objects list
        // when it opens and passes the choice to setObjects, and refresh calls loadFields with
        // true, which passes it on to describeObjectInternal.
        this.filterBar = new Toolbar(parent);

        // Object picker
        if(!singleObject)        
            this.filterBar.addObjectPicker(() -> connection, new ObjectPickerOptions(), () -> objects, objs -> setObjects(objs));

        // Refresh button
        this.filterBar.addRefreshAction(() -> loadFields(true));
        this.filterBar.addSeparator();

        // Filter inputs that re-apply the table filter
        this.filterBar.addSearchFilter(v -> applyFilter());
        this.filterBar.addFilterOptions(v -> applyFilter());

        this.filterBar.addSeparator();
        this.filterBar.finish();
    }
    
    /**
     * Resets the table items to the current fields on every call, so a list swapped in by
     * loadFields shows up, then applies the search text and the per-field visibility test.
     */
    private void applyFilter() {
        if(this.fieldTable == null) {
            // Reached when the search box or the filter options change before any object has been
            // picked.
            filterBar.showWarning("Please select one or more Objects before filtering");
        }
        else {        
            fieldTable.setItems(fields);
            fieldTable.setPatternFilter(this.filterBar.getSearchText());
            // The predicate reads the selected filter option each time it runs and hands it the
            // connection along with each field.
            fieldTable.setRecordFilter(f -> filterBar.getFilterOption().isFieldVisible(connection, f));                        
        }
    }

    /**
     * The first selection builds the table; later selections reuse it, and every selection reloads
     * the fields without refresh.
     */
    private void setObjects(List<SobjectSummary> args) {
        objects = args;
        
        if(fieldTable == null){
            // The hint is disposed before the table is built so the table takes its place below
            // the toolbar.
            UiHelper.dispose(hintLabel);
            buildTable(parent);            
        }
        
        loadFields(false);
    }
    
    private void loadFields(boolean refresh) {
        // An empty selection clears the fields in place and filters right away, with no progress
        // dialog and no fetch.
        if(objects.isEmpty()){
            fields.clear();
            applyFilter();
            return;            
        }
        
        // The monitor gets one unit per object, e.g. three objects make a task of 3 units, and
        // each finished describe adds 1.
        UiHelper.runWithProgress(this, "Refreshing Fields...", m -> {
            m.beginTask("Fetching Object details...", objects.size());
            try{
                // Describes run in parallel, limited by the connection's thread count.
                ParallelExecutor pe = new ParallelExecutor("Fetching Object details", connection.getMaxThreads());
                // Results gather in a local list, which hides the field of the same name, so the
                // table keeps the old fields until every task ends.
                List<SobjectField> fields = new ArrayList<SobjectField>();
                objects.forEach(o -> pe.submit(() -> {
                    // After a cancel, tasks not yet started return at once, so the list swapped in
                    // holds only the objects already described.
                    if(m.isCanceled()) {
                        return;
                    }
                    m.subTask(o.getName());
                    SobjectDetails details = connection.describeObjectInternal(o.getName(), refresh, true);                            
                    // Tasks add from several threads, so each addAll into the shared ArrayList is
                    // synchronized on that list.
                    synchronized (fields) {
                        fields.addAll(details.getFields());
                    }    
                    m.worked(1);
                }));

                // Waits for every submitted task before the list is published.
                pe.await();
                
                // applyFilter is queued with asyncExec because it touches SWT controls, which must
                // be used from the display thread.
                this.fields = fields;
                UiHelper.asyncExec(() -> {                     
                    applyFilter();                    
                });
                
            }catch(Exception e) {
                // An exception that reaches this catch skips the swap, so the table keeps its
                // previous fields while the error is shown on the UI thread.
                UiHelper.asyncExec(() -> {                      
                    UiHelper.showError(e);
                });
            }
        });        
    }   
}
