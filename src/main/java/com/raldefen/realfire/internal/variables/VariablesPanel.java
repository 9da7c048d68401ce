/*
 * Panel for the user's custom variables, each holding a default value plus one value per
 * connection. The connection picked in the toolbar decides which per-connection value the table
 * shows and edits. The table reloads from VariableManager when the connection changes or a
 * Vars_Refreshed event arrives. The context menu inserts or copies ${name} references, adds and
 * deletes variables, and bulk-edits values through a name=value text dialog whose result goes back
 * to VariableManager for import.
 */
package com.raldefen.realfire.internal.variables;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.LongTextDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnDefinition;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.ConnectionComboPicker;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.variables.model.VarQuoteType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class VariablesPanel extends SubscribedPanel {

  private Toolbar toolbar;
  private DatatableViewer<Var> table;
  private SalesforceConnection connection;
  private ConnectionComboPicker connectionSelector;
  /**
   * Same instance as VariableManager.instance; this class uses both names for it.
   */
  private VariableManager store = VariableManager.instance;

  public VariablesPanel(Composite parent, int style) {
    super(parent, style);
    // The toolbar must be created first, because createTable reads connectionSelector for the
    // initial connection.
    createToolbar(this);
    createTable();

    // When the manager reports refreshed variables, the table is rebuilt for whatever connection
    // the picker currently shows.
    subs.subscribe(EventType.Vars_Refreshed, e -> reloadVariables());
  }

  private void reloadVariables() {
    setConnection(connectionSelector.getSelectedConnection());
  }

  private void createTable() {
    DataTableBuilder<Var> dtb = new DataTableBuilder<>();
    dtb.setName(getClass().getCanonicalName());
    dtb.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    dtb.setSearchable(false);

    dtb.setEditable(false);
    dtb.setCheckable(true);
    dtb.setShowRowNumbers(false);
    dtb.setRecordsLabel("Variables");
    dtb.setMenuContributor(this::addContextActions);
    dtb.setSelectionHandler(vars -> sendToEditor());

    ColumnDefinition<Var> colProject = dtb.addColumn("Name", ColumnType.text, 100, var -> var.getName());
    // Renames go through the manager rather than setting the name on the Var directly.
    colProject.setValueSetter((var, name) -> VariableManager.instance.renameVar(var, TypeUtils.toString(name)));

    ColumnDefinition<Var> col = dtb.addColumn("Default Value", ColumnType.text, 100, var -> var.getDefaultValue());
    col.setValueSetter((var, v) -> VariableManager.instance.setVarDefault(var, TypeUtils.toString(v)));
    // The cell's choices come from the variable's own value history.
    col.setItemsProvider(var -> var.getValuesHistory());

    // Reads and writes the value for the selected connection; with no connection, connectionName
    // passes null.
    col = dtb.addColumn("Connection Value", ColumnType.text, 100, var -> var.getValue(connectionName()));
    col.setValueSetter((var, v) -> VariableManager.instance.setVarValue(var, connectionName(), TypeUtils.toString(v)));
    col.setItemsProvider(var -> var.getValuesHistory());

    col = dtb.addColumn("Quotes", ColumnType.text, 50, var -> var.getQuoteType().name());
    col.setValueSetter((var, v) -> {
      // Text that is not a VarQuoteType constant name, such as Auto or an empty string, falls back
      // to auto, and the store is saved in either case.
      try {
        var.setQuoteType(VarQuoteType.valueOf(TypeUtils.toString(v)));
      } catch (Exception e) {
        var.setQuoteType(VarQuoteType.auto);
      }
      store.save();
    }).setItems(Dtils.listOf("auto", "yes", "no"));

    table = new DatatableViewer<>(this, dtb);
    // The initial connection is read straight from the picker, without calling setConnection, and
    // the table is filled once.
    connection = connectionSelector.getSelectedConnection();
    refreshTable();
  }

  private void refreshTable() {
    table.setItems(VariableManager.instance.getCustomVars());
  }

  private String connectionName() {
    // Null when no connection is selected; that null is passed on to every value lookup and
    // update.
    return connection == null ? null : connection.getName();
  }

  private void addContextActions(MenuBuilder mm) {
    mm.addItemWithImage("Send to Editor", "icons2/copy.png;icons2/copy_dark.png", () -> sendToEditor());
    mm.addItemWithImage("Copy as Var", "icons2/copy.png;icons2/copy_dark.png", () -> copyAsVar());
    mm.addSeparator();
    mm.addItem("New Var", () -> store.addVar(new Var()));
    // Offered only for a single selection, because editConnectionValues works on getSelectedItem.
    if (table.getSelectedItems().size() == 1) {
      mm.addItem("Edit Multiple Connection Values", () -> editConnectionValues());
    }
    mm.addItem("Add/Edit Default Values", () -> {editValues(true);});
    mm.addItem("Add/Edit Connection Values", () -> {editValues(false);});
    mm.addItem("Clear Connection Values", () -> clearConnectionValues());
    mm.addItem("Delete", () -> deleteVars());
  }

  private void clearConnectionValues() {
    if (! table.hasSelection()) {
      Utils.logStatusError("Please select one or more variables and try again");
      return;
    }

    // Nothing is cleared unless the user confirms; the prompt lists the selected names, for
    // example [a, b].
    if (! Utils.askQuestion("Clear Connection Values?",
        "Are you sure you want to clear connection values of variables [" +
        table.getSelectedItems().stream().map(Var::getName).collect(Collectors.joining(", "))
        + "]?")) {
      return;
    }

    store.clearVarValues(connectionName(), table.getSelectedItems());
  }

  private void editConnectionValues() {
    Var var = table.getSelectedItem();

    List<String> values = new ArrayList<>();
    // Builds one line per known connection, sorted by name, as name=value with an empty value
    // where the var has none; connections Prod with value 5 and Dev with none give Dev= then
    // Prod=5.
    Dtils.listOf(ConnectionService.INSTANCE.getConnections()).stream()
    .sorted(TypeUtils.compare(conn -> conn.getName()))
    .forEach(c -> values.add(c.getName() + "=" + Dtils.emptyIfNull(var.getValue(c.getName()))));

    LongTextDialog enter = new LongTextDialog(
        Utils.getModalShell(), "Edit Var [" + var.getName() + "] Connection Values",
        "Edit connection values for above variable and click Ok.",
        Dtils.join(values,"\n"),
        false);

    // Only a dialog result of zero goes on to the import; any other result leaves the values
    // unchanged.
    if (! Utils.isZero(enter.open()))
      return;

    // The edited text is handed over whole, and importVarValues parses the name=value lines.
    VariableManager.instance.importVarValues(var, enter.getText());
  }

  private void deleteVars() {
    List<Var> vars = table.getSelectedItems();
    if (vars.isEmpty()) {
      Utils.logStatusError("Please select one or more Vars and try again!");
      return;
    }

    if (! Utils.askQuestion("Delete Vars?", "Are you sure you want to delete [" + Dtils.toCsv(Dtils.map(vars, v -> v.getName())) + "] vars?")) {
      return;
    }

    VariableManager.instance.removeVars(vars);
  }

  private void editValues(boolean isDefaultValue) {
    // Vars with blank names are left out of the editable text.
    String values = VariableManager.instance.getCustomVars().stream()
        .filter(v -> Dtils.isNotBlank(v.getName()))
        .map(v -> v.getName() + "=" + Dtils.emptyIfNull(isDefaultValue ? v.getDefaultValue() : v.getValue(connectionName())))
        .collect(Collectors.joining("\n"));

    LongTextDialog enter = new LongTextDialog(
        Utils.getModalShell(), "Edit Vars",
        "Add/Update vars in name=value format and click Ok.",
        values,
        false);

    if (! Utils.isZero(enter.open()))
      return;

    // The flag tells the import whether the lines are defaults or values for the current
    // connection.
    VariableManager.instance.importVars(enter.getText(), connectionName(), isDefaultValue);
  }

  private void sendToEditor() {
    Utils.insertTextAtCursor(selectedVarsText());
  }

  private void copyAsVar() {
    Utils.copyToClipboard(selectedVarsText());
  }

  /**
   * distinct drops repeated references, so two vars both named x give a single ${x}, and a null
   * name gives ${}.
   */
  private String selectedVarsText() {
    return table.getSelectedItems().stream()
        .map(v -> "${" + Dtils.emptyIfNull(v.getName()) + "}")
        .distinct()
        .collect(Collectors.joining(" ")).trim();
  }

  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    // Picking another connection calls setConnection, which refreshes the table so the Connection
    // Value column follows the choice.
    connectionSelector = new ConnectionComboPicker(toolbar).setSelectionListener(this::setConnection);
    toolbar.addControlItem(connectionSelector, 150);
    toolbar.onFilter(s -> table.setPatternFilter(s));
    toolbar.build();
    toolbar.layoutWidgets();
  }

  private void setConnection(SalesforceConnection conn) {
    this.connection = conn;
    refreshTable();
  }

  @Override
  public boolean setFocus() {
    return table.setFocus();
  }
}
