/*
 * Wraps a data table without checkboxes that lists profiles/permission sets in Label, Type,
 * Connection, Custom and License columns. The three caller callbacks are passed to the table
 * builder: one for status messages, one for rows opened in the table and one that adds
 * context-menu items. Callers push rows with setProsets, narrow them with setFilterText and read
 * the highlighted rows with getSelectedProfiles.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class ProsetListPanel extends SubscribedComposite {
    private DatatableViewer<Proset> table;
    private Consumer<String> messageHandler;
    private Consumer<List<Proset>> selectionHandler;
    private Consumer<MenuBuilder> actionHandler;
    private DataTableBuilder<Proset> tableConfig;

    public ProsetListPanel(Composite composite, Consumer<String> messageHandler, Consumer<List<Proset>> selectionHandler, Consumer<MenuBuilder> actionHandler) {
        super(composite, 0);
        this.messageHandler = messageHandler;
        this.selectionHandler = selectionHandler;
        this.actionHandler = actionHandler;
        // The table is built here because every other method uses the table field, so it must
        // exist before any of them is called.
        this.buildTable();
    }

    private void buildTable() {
        this.tableConfig = new DataTableBuilder();
        this.tableConfig.setCheckable(false);
        this.tableConfig.setStatusConsumer(this.messageHandler);
        // Opening rows passes the list of opened prosets to selectionHandler; the picker dialog
        // uses this to move rows between its two panes.
        this.tableConfig.setOpenHandler(this.selectionHandler);
        this.tableConfig.setRecordsLabel("Profiles/Permsets");
        this.tableConfig.setMenuContributor(this.actionHandler);
        // The Label column also shows an image chosen per proset by ImageProvider.
        this.tableConfig.addColumn("Label", ColumnType.text, 200, proset -> proset.getLabel(), proset -> ImageProvider.getProsetImage(proset));
        this.tableConfig.addColumn("Type", ColumnType.text, 100, proset -> proset.getType());
        this.tableConfig.addColumn("Connection", ColumnType.text, 100, proset -> proset.getConnection().getName());
        this.tableConfig.addColumn("Custom", ColumnType.boolean_, 50, proset -> proset.isCustom());
        this.tableConfig.addColumn("License", ColumnType.text, 100, proset -> proset.getLicense());
        // The viewer is created only after the whole configuration is set up, so it is built with
        // all five columns and handlers.
        this.table = new DatatableViewer<Proset>(this, this.tableConfig);
    }

    public void setProsets(List<Proset> list) {
        // Replaces the table's rows with the given list.
        this.table.setItems(list);
    }

    public void setFilterText(String text) {
        this.table.setPatternFilter(text);
    }

    public List<Proset> getSelectedProfiles() {
        // Returns the highlighted rows, not any checked state, because the table is set up without
        // checkboxes.
        return this.table.getSelectedItems();
    }

    @Override
    public boolean setFocus() {
        return this.table.setFocus();
    }
}
