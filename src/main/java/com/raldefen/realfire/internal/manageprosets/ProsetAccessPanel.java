/*
 * Shows proset access in a horizontal split: a checkable, header-less list of every resource type
 * on the left and a ViewProsetAccessGrid on the right. Changing the checks passes the checked
 * types to the grid, which starts with Object only.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.ResizableSplitPane;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Panel to show the access of the given prosets per resource type.
 */
public class ProsetAccessPanel extends SubscribedComposite {

    private List<Proset> prosets;
    private SalesforceConnection connection;
    private DatatableViewer<ProsetResourceType> resourceTypeTable;
    private ViewProsetAccessGrid accessPanel;

    public ProsetAccessPanel(Composite parent, SalesforceConnection connection, List<Proset> prosets) {
        super(parent);
        this.connection = connection;
        this.prosets = prosets;
        // The left list is built before the grid, so it takes the first pane of the split.
        ResizableSplitPane splitPane = new ResizableSplitPane(this, SWT.HORIZONTAL);
        buildTable(splitPane);
        
        createAccessPanel(splitPane);
        // Weights 10 to 70 give the type list about one eighth of the width.
        splitPane.applyWeights(10, 70);
    }

    private void buildTable(ResizableSplitPane splitPane) {
        DataTableBuilder<ProsetResourceType> tb = new DataTableBuilder<>();
        tb.setCheckable(true);
        tb.setHeaderVisible(false);
        // Ignores the callback argument and rereads the checked types from the table in
        // refreshAccess.
        tb.onCheckChanged(selectedTypes -> refreshAccess());
        resourceTypeTable = new DatatableViewer<>(splitPane, tb);
        // Lists all resource types in alphabetical order of their toString values.
        resourceTypeTable.setItems(Arrays.asList(ProsetResourceType.values()).stream()
                .sorted(TypeUtils.compare(t -> t.toString()))
                .collect(Collectors.toList()));
    }

    private void refreshAccess() {
        // Relies on accessPanel, which is assigned only after buildTable returns. It is therefore
        // set by the time a user changes a check.
        accessPanel.setResourceTypes(resourceTypeTable.getCheckedResourceTypes());
        
    }
    private void createAccessPanel(ResizableSplitPane splitPane) {
        // The grid is first loaded with Object access only, independent of the list's check state.
        accessPanel = new ViewProsetAccessGrid(
                splitPane, connection, prosets, 
                Dtils.listOf(ProsetResourceType.Object)
        );
        
    }

}
