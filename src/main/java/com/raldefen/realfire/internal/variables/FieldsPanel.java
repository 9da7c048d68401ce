/*
 * Read-only table of the standard fields from VariableManager that lets the user insert them as
 * ${name} references. Selecting rows sends the reference text to the editor at the cursor, and the
 * context menu can either send or copy it. The toolbar filter narrows the list.
 */
package com.raldefen.realfire.internal.variables;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class FieldsPanel extends SubscribedPanel {

  private Toolbar toolbar;
  private DatatableViewer<Field> table;

  public FieldsPanel(Composite parent, int style) {
    super(parent, style);
    createToolbar(this);
    createTable();
  }

  private void createTable() {
    DataTableBuilder<Field> dtb = new DataTableBuilder<>();
    dtb.setName(getClass().getCanonicalName());
    dtb.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    dtb.setGridFiltersEnabled(false);

    dtb.setEditable(false);
    dtb.setShowRowNumbers(false);
    dtb.setRecordsLabel("Variables");
    dtb.setMenuContributor(this::addContextActions);
    // Any selection change inserts the references at the cursor at once, not only when the menu
    // item is used.
    dtb.setSelectionHandler(vars -> sendToEditor());

    dtb.addColumn("Name", ColumnType.text, 150, field -> field.getName());
    dtb.addColumn("Type", ColumnType.text, 50, field -> field.getType().toString());
    dtb.addColumn("Description", ColumnType.text, 150, field -> field.getDescription());

    table = new DatatableViewer<>(this, dtb);
    // The list is filled once here; the panel has no refresh path for the standard fields.
    table.setItems(VariableManager.instance.getStandardFields());
  }

  private void addContextActions(MenuBuilder mm) {
    mm.addItemWithImage("Send to Editor", "icons2/copy.png;icons2/copy_dark.png", () -> sendToEditor());
    mm.addItemWithImage("Copy as Var", "icons2/copy.png;icons2/copy_dark.png", () -> copyAsVar());
  }

  private void sendToEditor() {
    Utils.insertTextAtCursor(selectedFieldsText());
  }

  private void copyAsVar() {
    Utils.copyToClipboard(selectedFieldsText());
  }

  /**
   * Wraps each selected name as ${name} and joins them with single spaces: fields A and B give
   * "${A} ${B}", and an empty selection gives an empty string.
   */
  private String selectedFieldsText() {
    return table.getSelectedItems().stream()
          .map(f -> "${" + f.getName() + "}")
          .collect(Collectors.joining(" ")).trim();
  }

  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    // table is read only when the filter fires, which happens after createTable has run in the
    // constructor.
    toolbar.onFilter(s -> table.setPatternFilter(s));
    toolbar.build();
    toolbar.layoutWidgets();
  }
}
