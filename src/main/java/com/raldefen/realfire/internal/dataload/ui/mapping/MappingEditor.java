/*
 * Provides an SWT editor for a data-load step's field mapping, where each row pairs an input field
 * with an output field, plus optional type, format and formula settings. The constructor builds
 * the toolbar, then calls reloadFields, which discovers both field lists and rebuilds the table
 * inside contentArea. Editing actions all change the shared DataloadMapping first and then push
 * its entries back into mappingTable through refreshTable. Auto-mapping adds a row for every
 * unmapped input field and then fills blank outputs with four name-matching rules, from strict to
 * loose.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcFieldType;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dataload.ui.datasource.SourceFieldDiscovery;
import com.raldefen.realfire.internal.dataload.ui.mapping.lookup.AdvancedMappingDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.lookup.LookupConfigDialog;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MappingEditor extends SubscribedComposite {

    private SourceFieldDiscovery fieldLoader = new SourceFieldDiscovery();

    private Map<String, Field> fieldsByName;
    private List<Field> outputFields;
    private List<Field> inputFields;
    private DataloadMapping mapping;
    private Consumer<String> messageSink;
    /**
     * Starts on only when the saved preference is true and the licence is Professional Plus; the
     * toolbar toggle flips it, saves it and rebuilds the table.
     */
    private boolean advancedFieldsView = Preferences.getBoolean("realfire.mappingEditor.advancedFieldsView",
        false) && LicenseFeatures.INSTANCE.isProfessionalPlus();
    private DataloadStep step;

    private Composite contentArea;
    private DataTableWidget<DataloadMappingEntry> mappingTable;

    public MappingEditor(Composite parent, DataloadStep step, DataloadMapping mapping, Consumer<String> messageSink) {
        super(parent, SWT.NONE);
        this.step = step;
        this.mapping = mapping;
        this.messageSink = messageSink;

        buildToolbar(this);

        // contentArea must exist before reloadFields, because reloadFields disposes its children
        // and builds the table in it.
        contentArea = new SubscribedComposite(this, SWT.NONE);
        // This also calls setMapping, so mappingTable is never null once the constructor returns.
        reloadFields(false);
    }

    private void editAdvancedMapping() {
        if (!mappingTable.hasSelection())
            return;

        DataloadMappingEntry entry = mappingTable.getFirstItem();
        AdvancedMappingDialog dialog = new AdvancedMappingDialog(Utils.getModalShell(), entry, inputFields, outputFields);
        dialog.open();
    }

    private void reloadFields(boolean refresh) {
        this.inputFields = fieldLoader.discoverFields(step.getType(), StepSourceMode.input, step.getInput(), refresh);
        this.outputFields = fieldLoader.discoverFields(step.getType(), StepSourceMode.output, step.getOutput(), refresh);
        // When no output fields are found and the output type has no typed fields, the input
        // fields are offered as output choices, so an exact auto-map pairs each input with itself.
        if (outputFields.isEmpty() && !step.getOutput().getType().isSupportsTypedFields()) {
            outputFields.addAll(inputFields);
        }

        // Keys are lower-cased names of the id field and reference fields, and they decide whether
        // the context menu offers lookup editing; Collectors.toMap throws if two such names differ
        // only in case.
        this.fieldsByName = outputFields.stream().filter(f -> f.getName().equalsIgnoreCase("id") || f.getType() == FieldType.reference)
            .collect(Collectors.toMap(f -> f.getName().toLowerCase(), f -> f));

        // A rebuild is needed because the table's column set and its dropdown lists are fixed when
        // it is built.
        Utils.disposeChildren(contentArea);
        mappingTable = buildMappingTable(contentArea);
        mappingTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        setMapping(mapping);
        contentArea.layout(true, true);
    }

    /**
     * With allowEmpty false, an empty mapping is reported as an error. With true, an empty
     * mapping passes. Rows are reported 1-based.
     */
    public boolean validateMapping(boolean allowEmpty) {
        // A null mapping always fails, even when allowEmpty is true.
        if (mapping == null || (mapping.getEntries().isEmpty() && !allowEmpty)) {
            messageSink.accept("No mapping has been defined!");
            return false;

        }

        Map<String, Integer> outputMapped = new HashMap<>();
        List<DataloadMappingEntry> errors = new ArrayList<>();
        // Every row is checked, so one call can send several messages rather than stopping at the
        // first error.
        mapping.forEachEntry((i, entry) -> {
            if (Dtils.isBlank(entry.getOutput_field())) {
                messageSink.accept("Output field cannot be blank for Row# " + (i + 1));
                errors.add(entry);
                // Returning early here leaves the blank row out of outputMapped, so blank outputs
                // are never reported as duplicates.
                return;
            }

            if (outputMapped.containsKey(entry.getOutput_field().toLowerCase())) {
                messageSink.accept("Output Field [" + entry.getOutput_field() + "] is mapped more than once in Row# "
                    + outputMapped.get(entry.getOutput_field().toLowerCase()) + " and Row# " + (i + 1));
                errors.add(entry);
            }

            // The latest row number replaces the earlier one, so a field used in rows 1, 3 and 4
            // is reported as "Row# 1 and Row# 3" and then "Row# 3 and Row# 4".
            outputMapped.put(entry.getOutput_field().toLowerCase(), i + 1);
        });

        return errors.isEmpty();
    }

    protected void addRows(int rows) {
        for (int i = 0; i < rows; i++) {
            addEntryAtEnd(new DataloadMappingEntry());
        }
        refreshTable();
    }

    protected void cloneSelectedEntry() {
        if (!mappingTable.hasSelection())
            return;

        // The deep clone gives the copy its own lookup and formula settings, so editing it leaves
        // the original row unchanged.
        addEntryAtEnd(JsonMapper.INSTANCE.deepClone(mappingTable.getFirstItem()));
        refreshTable();
    }

    private void deleteBlankOutputEntries() {
        // Matches are first collected into a separate list, so entries are not deleted while the
        // entries stream is still running.
        mapping.getEntries().stream()
            .filter(e -> Dtils.isBlank(e.getOutput_field()))
            .collect(Collectors.toList())
            .forEach(e -> mapping.delete(e));

        refreshTable();
    }

    protected void deleteSelectedEntries() {
        if (!mappingTable.hasSelection())
            return;

        mappingTable.getItems().forEach(i -> mapping.delete(i));
        refreshTable();
    }

    protected void deleteAllEntries() {
        // Nothing is asked when there are no entries; otherwise the user must confirm.
        if (mapping.getEntries().isEmpty())
            return;

        if (!Utils.askQuestion("Delete all mappings?", "Delete all mapping entries?"))
            return;

        mapping.deleteAll();

        refreshTable();
    }

    protected void autoMapFields() {
        if (inputFields.isEmpty() || outputFields.isEmpty()) {
            messageSink.accept("Input or output fields list is empty! Please select input source/sobject and try again.");
            return;
        }

        // Every unmapped user input field first gets a row with a blank output, so the rules below
        // mostly fill existing rows.
        int count = addUnmappedInputFields();

        // The rules run from strictest to loosest, and a later rule only fills outputs that are
        // still blank, so an exact match always wins over a looser one.
        count += autoMapByRule(MatchRule.exact);
        count += autoMapByRule(MatchRule.ignore_c);
        count += autoMapByRule(MatchRule.ingnore_underscore);
        count += autoMapByRule(MatchRule.ignore_spaceunderscore);
        // The count includes rows added by addUnmappedInputFields, so this branch runs even when
        // no output was matched.
        if (count > 0) {
            // cleanup any blank rows
            mapping.setEntries(mapping.getEntries().stream()
                .filter(e -> Dtils.isNotBlank(e.getInput_field()) || Dtils.isNotBlank(e.getOutput_field())).collect(Collectors.toList()));
            refreshTable();
        } else {
            messageSink.accept("All auto-mappable input fields are already mapped!");
        }
    }

    private void refreshTable() {
        mappingTable.setItems(mapping.getEntries());
        mappingTable.refresh();
    }

    private int addUnmappedInputFields() {
        // Input names are compared in lower case, and the merge function keeps the first entry, so
        // duplicate input names in the mapping do not make toMap throw.
        Map<String, String> inputMapped = mapping.getEntries().stream()
            .filter(e -> Dtils.isNotBlank(e.getInput_field()))
            .map(e -> e.getInput_field().toLowerCase())
            .collect(Collectors.toMap(f -> f, f -> f, (first, second) -> first));

        int count = 0;
        for (Field in : inputFields) {
            if (isUserInputField(in.getName()) && !inputMapped.containsKey(in.getName().toLowerCase())) {
                addEntryAtEnd(new DataloadMappingEntry().setInput_field(in.getName()));
                count++;
            }
        }

        // This refreshes the table itself because the "Add all Non-Mapped Input Fields" menu item
        // calls the method directly.
        refreshTable();
        return count;
    }

    /**
     * The three status and error columns are kept out of the rows this method adds.
     */
    private boolean isUserInputField(String name) {
        return !name.equalsIgnoreCase("realfire_status") && !name.equalsIgnoreCase("realfire_errors")
            && !name.equalsIgnoreCase("realfire_processed_at");
    }

    protected int autoMapByRule(MatchRule rule) {
        AtomicInteger count = new AtomicInteger(0);

        // Each lower-cased input name is linked to the first entry that uses it; the map is not
        // updated in the loop.
        Map<String, DataloadMappingEntry> inputEntries = mapping.getEntries().stream()
            .filter(e -> Dtils.isNotBlank(e.getInput_field()))
            .collect(Collectors.toMap(e -> e.getInput_field().toLowerCase(), e -> e, (first, second) -> first));

        // The check runs for every pair of input and output fields, so the work grows as inputs
        // times outputs.
        for (Field input : inputFields) {
            String inputField = input.getName();

            for (Field output : outputFields) {
                String outputField = output.getName();

                // compare input and output fields based on the rule
                if (normalizeFieldName(inputField, rule).equalsIgnoreCase(normalizeFieldName(outputField, rule))
                    && isMappableOutputField(outputField)) {
                    // Inputs left out by isUserInputField have no entry at this point during
                    // autoMapFields, so a match for them adds a new row.
                    DataloadMappingEntry entry = inputEntries.get(inputField.toLowerCase());
                    if (entry == null) {
                        // Because inputEntries is not updated, an input with no entry gets a new
                        // row for each output it matches.
                        addEntryAtEnd(new DataloadMappingEntry().setInput_field(inputField).setOutput_field(outputField));
                        count.incrementAndGet();
                    } else if (Dtils.isBlank(entry.getOutput_field())) {
                        entry.setOutput_field(outputField);
                        count.incrementAndGet();
                    }
                }
            }
        }

        return count.get();
    }

    // check if this field is allowed to be mapped (ex: we can't set Id on
    // CustomMetadata object)
    private boolean isMappableOutputField(String outputField) {
        // With no step type the output cannot be described, so any field is allowed.
        if (step.getType() == null)
            return true;

        SobjectDetails objDetails = fieldLoader.describeSobject(step.getType(), StepSourceMode.output, step.getOutput());
        if (objDetails == null) {
            // for non sobject outputs always return true
            return true;
        }

        if (objDetails.isCustomMetadataObject() && outputField.equalsIgnoreCase("id")) {
            return false;
        }

        return true;
    }

    /**
     * Worked example for "Account_Name__c": ignore_c gives "Account_Name", ingnore_underscore
     * gives "Account Name", and ignore_spaceunderscore gives "AccountName"; the caller then
     * compares the results without regard to case.
     */
    private String normalizeFieldName(String fieldName, MatchRule rule) {
        switch (rule) {
            case exact:
                return fieldName;
            case ingnore_underscore:
                return StringUtils.replace(fieldName, "__c", "").replaceAll("_", " ");
            case ignore_spaceunderscore:
                return StringUtils.replace(fieldName, "__c", "").replaceAll("_", " ").replaceAll(" ", "");
            case ignore_c:
                return StringUtils.replace(fieldName, "__c", "");
            default:
                return fieldName;
        }
    }

    private void buildToolbar(Composite parent) {
        Toolbar toolbar = new Toolbar(parent);
        // Passing true makes field discovery refresh rather than use earlier results.
        toolbar.addTextItem("icons2/buildLoadChanges.png", "Refresh Fields", "Removes the fields cache and retrieves the Sobject field details",
            () -> reloadFields(true));

        toolbar.addSeparator();
        // The input filter selects matching rows, while the output filter narrows which rows are
        // shown.
        toolbar.addInputFilter(s -> applyInputFilter(s));
        toolbar.addOutputFilter(s -> applyOutputFilter(s));
        toolbar.addTextItem(null, "Auto Map", "Auto maps the fields from input to output based on various matching rules", this::autoMapFields);
        toolbar.addSeparator();
        // Clicking the button itself adds one row; the dropdown offers larger counts and the
        // unmapped-input action.
        toolbar.addMenuItem("Add", "icons2/createNewProject.png;icons2/createNewProject_dark.png", () -> addRows(1),
            menu -> {
                menu.addItem("Add 1 Row", () -> addRows(1));
                menu.addItem("Add 2 Rows", () -> addRows(2));
                menu.addItem("Add 5 Rows", () -> addRows(5));
                menu.addItem("Add 10 Rows", () -> addRows(10));
                menu.addSeparator();
                menu.addItem("Add all Non-Mapped Input Fields", () -> addUnmappedInputFields());
            });
        toolbar.addTextItem("Duplicates selected mapping records", () -> cloneSelectedEntry());

        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            toolbar.addFeatureButton(() -> editAdvancedMapping());
        }

        // Clicking the button deletes the selection, while the dropdown's Delete All always asks
        // for confirmation first.
        toolbar.addMenuItem("Delete", "icons2/cancel.png;icons2/cancel_dark.png", () -> deleteSelectedEntries(), menu -> {
            menu.addItem("Delete Empty Output Entries", () -> deleteBlankOutputEntries());
            menu.addItem("Delete All", () -> deleteAllWithConfirm());
        });
        toolbar.addTextItem("cp_order_obj.gif", "Reset Sort", "Reset order of mapping entries based on the order field",
            () -> resetOrder());

        // Validation from the toolbar allows an empty mapping, so it only reports blank and
        // duplicate outputs.
        toolbar.addValidateItem(() -> validateMapping(true));

        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            toolbar.addSeparator();
            toolbar.addTextItem(null, "Toggle Advanced Fields", "Toggles the advnaced fields", () -> {
                advancedFieldsView = !advancedFieldsView;
                Preferences.setBoolean("realfire.mappingEditor.advancedFieldsView", advancedFieldsView);
                // The table is rebuilt without refreshing fields, because only the column set
                // changes.
                reloadFields(false);
            });
        }
        toolbar.addSeparator();
    }

    private void resetOrder() {
        mapping.resetOrdersAndSort();
        refreshTable();
    }

    private void deleteAllWithConfirm() {
        if (!Utils.askQuestion("Delete all mapping?", "Are you sure you want to delete all mapping entries?"))
            return;

        mapping.deleteAll();
        refreshTable();
    }

    private void applyOutputFilter(String text) {
        mappingTable.applyFilter(text);
    }

    private void applyInputFilter(String text) {
        mappingTable.selectMatching(text);
    }

    private DataTableWidget<DataloadMappingEntry> buildMappingTable(Composite parent) {
        DataTableBuilder<DataloadMappingEntry> builder = new DataTableBuilder<>();
        // The table name changes with the view mode, so the two column sets are registered under
        // different names.
        builder.setName(getClass().getCanonicalName() + "-" + (advancedFieldsView ? "simple" : "advanced"));
        builder.setMenuContributor(this::buildContextMenu);
        builder.setOnEntriesChanged(this::onEntriesChanged);
        builder.setHeaderVisible(true);
        builder.setMultiSelect(true);
        builder.setSortable(true);
        builder.setSearchable(false);

        builder.addColumn("Order", ColumnType.number, 50, e -> e.getOrder())
            .setValueSetter((e, v) -> e.setOrder(TypeUtils.toInteger(v, 0)));

        // The dropdown choices are taken from the field lists at build time, which is why
        // reloadFields rebuilds the whole table.
        builder.addColumn("Input Field", ColumnType.text, 200, e -> e.getInput_field())
            .setValueSetter((e, v) -> e.setInput_field(TypeUtils.toString(v)))
            .setItems(inputFields.stream().map(f -> f.getName()).collect(Collectors.toList()))
            .setSortable(false);

        builder.addColumn("Output Field", ColumnType.text, 200, e -> e.getOutput_field())
            .setValueSetter((e, v) -> e.setOutput_field(TypeUtils.toString(v)))
            .setItems(outputFields.stream().map(f -> f.getName()).collect(Collectors.toList()))
            .setSortable(false);

        // These two flag columns have no value setter here; their values come from the lookup and
        // advanced-mapping data on the entry.
        builder.addColumn("Id Lookup", ColumnType.boolean_, 80, e -> e.isValueLookup());
        builder.addColumn("Adv Mapping", ColumnType.boolean_, 80, e -> e.isAdvancedMapping());

        if (advancedFieldsView) {
            builder.addColumn("Input Type", ColumnType.text, 100, e -> e.getInput_type() == null ? null : e.getInput_type().getCode())
                .setItems(typeCodes())
                .setValueSetter((e, v) -> e.setInput_type(SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))));
            builder.addColumn("Input Formats", ColumnType.text, 100, e -> e.getInput_formats())
                .setValueSetter((e, v) -> e.setInput_formats(TypeUtils.toString(v)));
            builder.addColumn("Default Formula", ColumnType.text, 200, e -> e.getDefault_formula()).setEditable(false);
            builder.addColumn("Transform Formula", ColumnType.text, 200, e -> e.getTransform_formula()).setEditable(false);
            builder.addColumn("Output Type", ColumnType.text, 100, e -> e.getOutput_type() == null ? null : e.getOutput_type().getCode())
                .setItems(typeCodes())
                .setValueSetter((e, v) -> e.setOutput_type(SfdcFieldType.fromCode(Dtils.firstNotBlank(TypeUtils.toString(v), "string"))));
            builder.addColumn("Output Formats", ColumnType.text, 100, e -> e.getOutput_formats())
                .setValueSetter((e, v) -> e.setOutput_formats(TypeUtils.toString(v)));

        }

        return new DataTableWidget<DataloadMappingEntry>(parent, builder);
    }

    private List<String> typeCodes() {
        // Codes are sorted alphabetically so the dropdown order does not depend on the enum's
        // declaration order.
        return Arrays.asList(SfdcFieldType.values()).stream()
            .map(t -> t.getCode())
            .sorted()
            .collect(Collectors.toList());
    }

    private void buildContextMenu(MenuBuilder menu) {
        menu.addContribution(new Separator());
        menu.addAction(Utils.createAction("Add", () -> addRows(1)));

        // Selection is checked while the menu is being built, so Clone and Delete only appear when
        // rows are selected.
        if (mappingTable.hasSelection()) {
            menu.addAction(Utils.createAction("Clone", () -> cloneSelectedEntry()));
            menu.addAction(Utils.createAction("Delete", () -> deleteSelectedEntries()));
        }

        menu.addAction(Utils.createAction("Delete All", () -> deleteAllEntries()));

        if (LicenseFeatures.INSTANCE.isProfessionalPlus()) {
            menu.addContribution(new Separator());

            menu.addAction(Utils.createAction("Edit Advanced Mapping", this::editAdvancedMapping));
            // Lookup editing is offered only when the first selected row's output is the id field
            // or a reference field, as recorded in fieldsByName.
            String outputField = mappingTable.getFirstItem() == null ? null : mappingTable.getFirstItem().getOutput_field();
            if (Dtils.isNotBlank(outputField) && fieldsByName.containsKey(outputField.toLowerCase())) {
                menu.addAction(Utils.createAction("Edit Lookup Mapping", () -> editLookupMapping(mappingTable.getFirstItem())));
            }
        }
    }

    private void editLookupMapping(DataloadMappingEntry entry) {
        // The licence is checked again here, although the menu item is only added for Professional
        // Plus.
        LicenseFeatures.INSTANCE.requireProfessionalPlus("Advanced Mapping");

        LookupConfigDialog dialog = new LookupConfigDialog(Utils.getModalShell(), entry.getInput_field(), entry.getOutput_field(),
            entry.getValue_lookup(), getConnection(), findOutputSobject(entry), findReferenceTargets(entry));
        // A zero result is the JFace OK code; any other result, such as cancel, leaves the entry
        // unchanged.
        if (!Utils.isZero(dialog.open()))
            return;

        entry.setValue_lookup(dialog.getLookupConfig());
        // A redraw is enough because the entry object is changed in place and the rows stay the
        // same.
        mappingTable.redraw();
    }

    private SobjectSummary findOutputSobject(DataloadMappingEntry entry) {
        SalesforceConnection conn = getConnection();

        // Outputs that are not Salesforce have no connection, so the dialog gets null here.
        if (conn == null)
            return null;

        return conn.getSobjectSummary(step.getOutput().getString("sobject"));
    }

    private List<SobjectSummary> findReferenceTargets(DataloadMappingEntry entry) {
        SalesforceConnection conn = getConnection();

        if (conn == null)
            return null;

        String sobjectName = step.getOutput().getString("sobject");
        SobjectField oField = conn.getObjectDetails(sobjectName).getField(entry.getOutput_field());

        // For the id field, the lookup target is the output sobject itself; for a reference field,
        // it is each sobject the field refers to.
        if (oField.isId()) {
            return Dtils.listOf(conn.getSobjectSummary(sobjectName));
        }

        return oField.getReferenceTo().stream().map(name -> conn.getSobjectSummary(name)).collect(Collectors.toList());
    }

    private SalesforceConnection getConnection() {
        // Returns null for outputs that are not Salesforce; otherwise it looks up the connection
        // by the name in the output's URL.
        if (!step.getOutput().getUrlObj().isSfdc()) {
            return null;
        }

        return ConnectionService.INSTANCE.findByName(step.getOutput().getUrlObj().getName());
    }

    private void onEntriesChanged(List<DataloadMappingEntry> entries) {
    }

    @Override
    protected void checkSubclass() {
    }

    public void setMapping(DataloadMapping mapping) {
        // A null mapping is replaced by a new empty one, which the editor then owns and edits.
        if (mapping == null)
            mapping = new DataloadMapping();

        this.mapping = mapping;
        // An empty mapping gets one blank row, so the table always has a row to edit; this adds to
        // the passed mapping.
        if (mapping.getEntries().isEmpty())
            addEntryAtEnd(new DataloadMappingEntry());

        this.mappingTable.setItems(mapping.getEntries());
        this.mappingTable.refresh();
    }

    private void addEntryAtEnd(DataloadMappingEntry entry) {
        // The new order is one more than the highest existing order, or 1 if there are no entries;
        // orders 1, 2 and 5 give 6.
        entry.setOrder(mapping.getEntries().stream().map(e -> e.getOrder()).max(Comparator.comparing(o -> o)).orElse(0) + 1);

        mapping.addEntry(entry);
        // Reordering after each addition keeps the entry list sorted before refreshTable or
        // setMapping shows it.
        mapping.resetOrdersAndSort();
    }
}
