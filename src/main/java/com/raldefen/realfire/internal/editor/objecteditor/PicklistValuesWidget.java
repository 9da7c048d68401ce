/*
 * Lists the picklist values of one sobject field in a read-only table. It has a text filter and,
 * for fields with a controller, a combo that narrows rows to those valid for a chosen controlling
 * value. The field and its values are read once from the connection's object details in the
 * constructor. A combo change stores controllingValue and reruns applyFilter, which rebuilds the
 * table items from the cached list.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PicklistValuesWidget extends SubscribedPanel {

    private SalesforceConnection connection;
    private String objectName;
    private String fieldName;
    private ActionToolBar toolbar;
    private DataTableWidget<PicklistValue> table;
    private SobjectField field;
    /**
     * Sorted by value once here. applyFilter later sorts by order, and because stream sorting of a
     * list is stable, rows with equal order stay in value order.
     */
    private List<PicklistValue> picklistValues;
    /**
     * Null until the combo changes. Null, blank or "all" means no controlling-value filter.
     */
    private String controllingValue;

    public PicklistValuesWidget(Composite parent, SalesforceConnection connection, String objectName,
            String fieldName) {
        super(parent);

        this.connection = connection;
        this.objectName = objectName;
        this.fieldName = fieldName;

        this.field = connection.getObjectDetails(objectName).getField(fieldName);
        this.picklistValues = field.getPicklistValues().stream()
                .sorted(TypeUtils.compare(PicklistValue::getValue))
                .collect(Collectors.toList());
        // The toolbar must exist before the table because the table's status consumer writes to
        // it. applyFilter needs the table, so it runs last.
        createToolbar();
        createTable();
        applyFilter();
    }

    private void applyFilter() {
        List<PicklistValue> list;
        if (Dtils.isBlank(controllingValue) || "all".equalsIgnoreCase(controllingValue)) {
            list = picklistValues;
        } else {
            // Keeps values whose controlled values contain the chosen one. For example, if A is
            // valid for x and y and B for y, choosing y keeps both and choosing x keeps only A.
            list = picklistValues.stream().filter(p -> p.getControlledValues().contains(controllingValue))
                    .collect(Collectors.toList());
        }
        table.setItems(list.stream().sorted(TypeUtils.compare(PicklistValue::getOrder)).collect(Collectors.toList()));
    }

    private void createTable() {
        DataTableBuilder<PicklistValue> builder = new DataTableBuilder<PicklistValue>();
        builder.setName(getClass().getSimpleName());
        builder.setStatusConsumer((s) -> toolbar.setStatusMessage(s));
        builder.setCheckable(false);
        builder.setTitle("Picklist Values");
        builder.setAutoFit(true);
        builder.addColumn("Label", ColumnType.text, 200, (r) -> r.getLabel());
        builder.addColumn("Value", ColumnType.text, 200, (r) -> r.getValue());
        builder.addColumn("Default", ColumnType.boolean_, 100, (r) -> r.isDefaultValue());
        builder.addColumn("Active", ColumnType.boolean_, 100, (r) -> r.isActive());
        builder.addColumn("Valid For", ColumnType.text, 100,
                (r) -> Dtils.toSpacedCsv(r.getControlledValues()));
        builder.addColumn("Order", ColumnType.number, 100, (r) -> r.getOrder());

        table = new DataTableWidget<>(this, builder);
    }

    private void createToolbar() {
        toolbar = new ActionToolBar(this);
        toolbar.addDataFilterShortcut((s) -> {
            table.applyFilter(s);
        });

        // The combo is added only for fields with a controller name, and it starts on "all".
        if (Dtils.isNotBlank(field.getControllerName())) {
            OptionCombo combo = new OptionCombo(toolbar, getControllingValueOptions(), "all");
            combo.setText("all");
            combo.addChangeListener((value) -> {
                controllingValue = value;
                applyFilter();
            });

            toolbar.addControlItem(combo, 200);
        }

        toolbar.withEmptyStatusLabel();
    }

    private List<Pair<String, String>> getControllingValueOptions() {
        List<Pair<String, String>> list = new ArrayList<>();
        // The "all" entry comes first and maps to the unfiltered view in applyFilter.
        list.add(new Pair<String, String>("all", "Select Controlling Value"));
        
        // The set removes duplicates across all values. The rest are sorted and each serves as
        // both key and label, so A (x, y) and B (y) give the options all, x, y.
        Set<String> values = new HashSet<>();
        field.getPicklistValues().forEach((p) -> {
            values.addAll(p.getControlledValues());
        });
        list.addAll(values.stream().sorted().map((s) -> new Pair<String, String>(s, s)).collect(Collectors.toList()));
        
        return list;
    }
}
