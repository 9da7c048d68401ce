/*
 * Dialog that collects new custom object definitions in an editable grid and deploys them to a
 * chosen connection. The field list loaded from ObjectFieldRegistry in the constructor drives
 * everything else: the grid columns, CSV import, template export, validation and the conversion to
 * metadata. Editing a cell can append a blank row. The toolbar adds, deletes, clones and imports
 * rows, each time by changing the objects list and handing it back to the table. Pressing OK
 * validates and deploys with a progress monitor, and the dialog closes only when the deploy
 * succeeds; on failure each object's errors are written into the Status column.
 */
package com.raldefen.realfire.internal.editor.objecteditor;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.actions.UiUtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.state.TableState;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.csveditor2.CsvDocument;
import com.raldefen.realfire.internal.editor.csveditor2.CsvRow;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.DialogMode;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddObjectsDialog extends BaseDialog2 {

    /**
     * Default connection for the combo; the deploy target is whatever the combo holds when OK is
     * pressed.
     */
    private SalesforceConnection connection;
    /**
     * Working list shown in the table; several methods replace it with a new filtered list, so the
     * table must be handed the list again after each change.
     */
    private List<ObjectEntry> objects;
    private DataTableWidget<ObjectEntry> objectTable;
    private ConnectionCombo connectionSelector;
    private ConnectionPanel connectionPanel;
    private boolean newObjects = true;
    private DialogMode mode;
    private List<FieldAttribute> fields;

    public AddObjectsDialog(Shell parentShell, SalesforceConnection connection,
                            List<ObjectEntry> objects, DialogMode mode) {
        super(parentShell, "ObjectsEditDialog", true, true);
        this.connection = connection;
        // A null mode falls back to DialogMode.add.
        this.mode = Dtils.firstNotNull(mode, DialogMode.add);
        this.objects = UiUtils.copyList(objects);
        fields = ObjectFieldRegistry.getFields();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Add new Objects");
        Composite area = (Composite) super.createDialogArea(parent);

        connectionPanel = new ConnectionPanel(area, connection);

        // Two-column grid: the label and combo share one row, and the table below spans both
        // columns.
        SubscribedPanel container = new SubscribedPanel(connectionPanel, SWT.NONE, 2);

        //Connection selection combo
        Label connectionLabel = new Label(container, SWT.NONE);
        connectionLabel.setText("Connection");
        connectionSelector = new ConnectionCombo(container);
        connectionSelector.select(connection);
        // Picking another connection in the combo is pushed to the connection panel.
        connectionSelector.setSelectionListener(connectionPanel::setConnection);

        SubscribedPanel tableComposite = new SubscribedPanel(container, SWT.NONE);
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        createToolbar(tableComposite);
        createTable(tableComposite);

        // Must follow createTable, since it uses objectTable; the grid then opens with at least
        // one row to type into.
        ensureBlankRow();

        return area;
    }

    private void ensureBlankRow() {
        if (objects.isEmpty()) {
            objects.add(new ObjectEntry());
        }
        objectTable.setItems(objects);
    }

    private void createTable(Composite tableComposite) {
        DataTableBuilder<ObjectEntry> tableBuilder = new DataTableBuilder<>();
        tableBuilder.setFullRowSelect(false);
        tableBuilder.setEditable(true);

        // Shows an entry's errors joined with Dtils.toCsv; deployObjects fills these errors after
        // a failed deploy.
        ColumnDefinition<ObjectEntry> statusCol = tableBuilder.addColumn("Status/Errors", ColumnType.text, 200,
                o -> Dtils.toCsv(o.getErrors()));
        statusCol.setSortable(false);
        statusCol.setStyler(MetadataBase::getErrors);
        // One column per registry field, read and written by field name; picklist fields get their
        // values sorted as choices.
        for (FieldAttribute field : fields) {
            String fieldName = field.getName();
            ColumnDefinition<ObjectEntry> column = tableBuilder.addColumn(fieldName, field.getType(), field.getWidth(),
                    (o) -> o.getValue(fieldName));
            column.setValueSetter((o, value) -> {
                o.setValue(fieldName, value);
                // Each edit checks whether a fresh blank row is needed, so the grid keeps growing
                // as the user fills rows.
                addRowIfFilled();
            });
            if (field.getPicklist() != null) {
                column.setItems(field.getPicklist().values().stream().sorted().collect(Collectors.toList()));
            }
            column.setEditable(field.isEditable());
        }

        objectTable = new DataTableWidget<>(tableComposite, tableBuilder);
    }

    private void addRowIfFilled() {
        // Adds a row only when no entry has a blank label; e.g. with labels "Invoice" and ""
        // nothing is added, but once the second label is filled a third, blank row appears.
        if (!objects.stream().filter(o -> Dtils.isBlank(o.getLabel())).findAny().isPresent()) {
            addRow();
        }
    }

    private void createToolbar(Composite composite) {
        ActionToolBar actionbar = new ActionToolBar(composite);
        actionbar.addDataFilterShortcut(s -> objectTable.applyFilter(s));
        actionbar.addFieldFilterField(s -> objectTable.selectMatching(s));
        actionbar.addAddItem(this::addRow);
        actionbar.addDeleteRecordItem(this::removeSelected);
        actionbar.addCloneItem(this::duplicateRows);
        actionbar.build()
                .addIconItem("Import", null, menuBuilder -> {
                    menuBuilder.addItem("Objects from Csv", () -> importCsv());
                    menuBuilder.addSeparator();
                    menuBuilder.addItem("Download Empty Template", () -> exportTemplate(false));
                    menuBuilder.addItem("Download Template with Objects", () -> exportTemplate(true));
                });
    }

    private void addRow() {
        // The table state is copied before setItems and applied again afterwards, so what it held
        // before the reload is kept.
        TableState tableState = objectTable.getState().copy();
        objects.add(new ObjectEntry());
        objectTable.setItems(objects);
        objectTable.getState().apply(tableState);
    }

    private void removeSelected() {
        // Collects the keys of the rows the table returns from getItems and rebuilds objects
        // without any entry that shares one of those keys.
        List<String> keys = objectTable.getItems().stream()
                .map(MetadataBase::getKey).collect(Collectors.toList());
        objects = objects.stream().filter(entry -> !keys.contains(entry.getKey())).collect(Collectors.toList());
        objectTable.setItems(objects);
    }

    private void duplicateRows() {
        System.out.println("Duplicating rows");
        // Nothing to clone when the table returns no rows.
        if (objectTable.getItems().isEmpty()) {
            return;
        }

        // Copies are made through a JSON deep clone, so edits to a copy never reach the row it
        // came from; each copy gets a key of its own.
        List<ObjectEntry> newObjects = objectTable.getItems().stream()
                .map(o -> (ObjectEntry) JsonMapper.INSTANCE.deepClone(o).setId(Utils.newUuid())).collect(Collectors.toList());

        // Copies go in just before the first returned row; e.g. objects [A, B, C] with rows B and
        // C gives [A, B', C', B, C].
        int ind = objects.indexOf(objectTable.getFirstItem());
        objects.addAll(ind, newObjects);
        objectTable.setItems(objects);
    }

    @Override
    protected void okPressed() {
        // A false result leaves the dialog open so the user can correct rows and try again.
        boolean success = UiUtils.getOrDefault(this::deployObjects, false);
        if (!success) {
            return;
        }
        super.okPressed();
    }

    private boolean deployObjects() {
        if (!validate())
            return false;

        // Entries are normalized again after validate, and the table is refreshed so it shows the
        // normalized values.
        objects.forEach(MetadataBase::normalize);
        objectTable.refresh();


        // Each entry becomes deployable metadata built from the same field list as the grid.
        List customObjects = objects.stream().map(o -> o.toMetadata(fields))
                .collect(Collectors.toList());

        SalesforceConnection target = connectionSelector.getSelectedConnection();
        // Deploys under a progress monitor; on success the target's object list is reloaded with
        // true passed so the new objects show up.
        DeployResult result = UiUtils.runWithProgress("Deploying " + customObjects.size() + " Objects...", -1, monitor -> {
            DeployResult deployResult = target.getMetadataService().deployMetadata(MetadataType.CustomObject, customObjects, monitor);
            if (deployResult.isSuccess()) {
                target.getSobjectsList(true);
            }
            return deployResult;
        });
        if (!result.isSuccess()) {
            UiUtils.showError("Error Deploying Objects", result.getErrorDetails());
            // Each entry gets the errors the result reports for its API name, and the refresh
            // shows them in the Status column.
            for (ObjectEntry o : objects) {
                o.setErrors(result.getErrors(o.getApiName()));
            }
            objectTable.refresh();
            return false;
        }
        if (customObjects.size() == 1) {
            UiUtils.showInfo("Object Created", "Object has been created successfully");
        } else {
            UiUtils.showInfo("Objects Created", customObjects.size() + " objects have been created successfully");
        }
        return true;
    }

    private boolean validate() {
        // Stops with a message when there are no entries at all.
        if (objects.isEmpty()) {
            setErrorMessage("Please enter one or more objects!");
            return false;
        }
        // With several rows, entries whose API name and label are both blank are dropped, such as
        // the trailing blank row; a single row is kept and left for the registry check to judge.
        if (objects.size() > 1) {
            objects = objects.stream().filter(o -> Dtils.isNotBlank(o.getApiName()) || Dtils.isNotBlank(o.getLabel()))
                    .collect(Collectors.toList());
            objectTable.setItems(objects);
        }

        objects.forEach(ObjectEntry::normalize);
        // Any non-blank message from the registry check is shown and blocks the deploy.
        String error = ObjectFieldRegistry.validate(fields, objects);
        if (Dtils.isNotBlank(error)) {
            setErrorMessage(error);
            return false;
        }
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons
        createButton(parent, IDialogConstants.OK_ID,
                newObjects ? "Add Objects" : "Update Objects", true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1200, 800);
    }

    private void importCsv() {
        // A blank path means the chooser was closed without picking a file.
        String file = UiUtils.chooseFile("*", Dtils.listOf("csv"));
        if (Dtils.isBlank(file)) {
            return;
        }
        CsvDocument doc = new CsvDocument().load(new File(file));
        // Each CSV row becomes a new entry appended after the existing ones, with every registry
        // field taken from the column of the same name.
        for (CsvRow row : doc.getRows()) {
            ObjectEntry object = new ObjectEntry();
            objects.add(object);
            for (FieldAttribute field : ObjectFieldRegistry.getFields()) {
                object.setValue(field.getName(), row.getValue(field.getName()));
            }
        }
        objectTable.setItems(objects);
    }

    private void exportTemplate(boolean includeObjects) {
        String file = UiUtils.saveFile("new-objects-template.csv", Dtils.listOf("csv"));
        if (Dtils.isBlank(file)) {
            return;
        }
        // The header lists every registry field name in registry order, the same names importCsv
        // reads columns by.
        CsvDocument doc = new CsvDocument(
                ObjectFieldRegistry.getFields().stream().map(FieldAttribute::getName)
                        .collect(Collectors.toList())
        );
        // With includeObjects, one row per current entry, including any blank one.
        if (includeObjects) {
            for (ObjectEntry o : objects) {
                CsvRow row = new CsvRow();
                for (FieldAttribute field : ObjectFieldRegistry.getFields()) {
                    row.setValue(field.getName(), o.getValue(field.getName()));
                }
                doc.addRow(row);
            }
        }
        doc.save(new File(file));
        // Opens the folder that holds the saved file.
        UiUtils.openFolderOf(new File(file));
    }

}
