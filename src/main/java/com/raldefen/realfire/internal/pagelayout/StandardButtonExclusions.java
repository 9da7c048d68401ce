/*
 * Read-only table tab listing the standard button exclusions of the loaded page layout model, one
 * row per exclusion with its object, layout and name. The toolbar filter narrows the rows. The
 * context menu can open the selected records in the Salesforce UI.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.widgets.Composite;

public class StandardButtonExclusions extends SubscribedComposite {

  private PageLayoutModel usage;
  private Toolbar toolbar;
  private DatatableViewer<Record> table;
  private SalesforceConnection connection;

  public StandardButtonExclusions(Composite parent, SalesforceConnection connection, PageLayoutModel usage) {
    super(parent);
    this.connection = connection;
    this.usage = usage;
    // The toolbar is built first so it sits above the table; its filter lambda reads table only
    // when it fires, after createTable has assigned it.
    createToolbar(this);
    createTable(this);
  }

  private void createTable(Composite parent) {
    DataTableBuilder<Record> builder = new DataTableBuilder<>();
    builder.setEditable(false);
    builder.setName(getClass().getSimpleName());
    builder.setMenuContributor(this::addContextActions);
    builder.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    builder.setRecordsLabel("Standard Button Execlusons");
    builder.setTitle("Standard Button Exclusions");
    builder.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    // Exclusion records are read with the capitalised keys Object and Name, unlike the lowercase
    // keys used in the VF pages tab.
    builder.addColumn("Object", ColumnType.text, 150, record -> record.getString("Object"));
    builder.addColumn("Page Layout", ColumnType.text, 150, record -> record.getString("pageLayoutName"));
    builder.addColumn("Name", ColumnType.text, 150, record -> record.getString("Name"));
    table = new DatatableViewer<>(parent, builder);
    table.setItems(usage.getButtonExclusions());
  }

  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    toolbar.onFilter(s -> table.setPatternFilter(s));
    toolbar.build();
    toolbar.layoutWidgets();
  }

  private void addContextActions(MenuBuilder mb) {
    // No menu entries are added when nothing is selected.
    if (! table.hasSelection())
      return;

    mb.addNamedMenu("Open Salesforce UI", sm -> {
      sm.addItem("View", () -> {
        table.getSelectedItems().forEach(r -> {
          // Pages open through the model's own connection rather than the connection field, one
          // per selected record id.
          usage.getConnection().openPage(r.getId());
        });
      });
    });
  }

}
