/*
 * Panel showing name/value pairs in a single-select, filterable two-column table sorted by name.
 * Map input is first turned into Property objects, and a toolbar filter box passes its text to the
 * table's filter. Boolean values are shown as a checked or unchecked image with empty text,
 * UILabelProvider values by their UI label, and everything else as the raw value.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PropertyEditor extends SubscribedComposite{

    private DataTableWidget<Property> table;
    private SalesforceConnection connection;

    public PropertyEditor(Composite parent, SalesforceConnection connection, Map<String, Object> properties) {
        // The order of the map's keys does not matter, because the list is sorted by name
        // afterwards.
        this(parent, connection, toProperties(properties));
    }

    public PropertyEditor(Composite parent, SalesforceConnection connection, List<Property> propertiesList) {
        super(parent, SWT.NONE);
        this.connection = connection;

        // The search box is added before the table so it sits above it. Its filter lambda reads
        // the table field only when the user types, which is after createTable has assigned it.
        addSearchBox(this);

        createTable(this);

        // Sorts the caller's list in place using Property.compareTo.
        Collections.sort(propertiesList);
        table.setItems(propertiesList);
    }

    private void addSearchBox(Composite parent) {
        Toolbar toolbar = new Toolbar(parent);
        toolbar.onFilter(s -> table.applyFilter(s));
    }

    private static List<Property> toProperties(Map<String, Object> properties) {
        List<Property> propertiesList = new ArrayList<>();
        for (String key: properties.keySet()) {
            propertiesList.add(new Property().setName(key).setValue(properties.get(key)));
        }
        return propertiesList;
    }

    private void createTable(Composite parent) {
        DataTableBuilder<Property> builder = new DataTableBuilder();
        builder.setConnection(connection);
        builder.setMultiSelect(false);
        // The table name comes from the class name, so every PropertyEditor uses the same name.
        builder.setName(getClass().getCanonicalName());

        // The row menu contributor adds no entries.
        builder.setMenuContributor(this::onRowSelected);
        builder.addColumn("Name", ColumnType.text, 275, (p) -> p.getName());
        builder.addColumn("Value", ColumnType.text, 500,
                (p) -> {
                    // Booleans get empty text because the image function below shows their state
                    // instead.
                    if (p.getValue() instanceof Boolean) return  "";
                    if (p.getValue() instanceof UILabelProvider) return ((UILabelProvider)p.getValue()).getUILabel();
                    return p.getValue();
                },
                (p) -> {
                    if (p.getValue() instanceof Boolean) {
                        return Dtils.isTrue((Boolean)p.getValue()) ? UIResources.getImageChecked(): UIResources.getImageUnchecked();
                    }
                    return null;
                }
        );
        // The builder carries every column and setting the table uses.
        table = new DataTableWidget(parent, builder);
    }

    private void onRowSelected(MenuBuilder context) {
        // Do nothing
    }

    @Override
    protected void checkSubclass() {
    }
}
