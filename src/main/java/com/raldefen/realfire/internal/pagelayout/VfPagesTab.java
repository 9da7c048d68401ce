/*
 * Read-only table tab listing the VF pages found on the loaded page layouts, with object, layout,
 * name, namespace and description columns, narrowed by the toolbar's pattern filter.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.swt.widgets.Composite;

public class VfPagesTab extends SubscribedComposite {

  private PageLayoutModel usage;
  private Toolbar toolbar;
  private DatatableViewer<Record> table;
  private SalesforceConnection connection;

  public VfPagesTab(Composite parent, SalesforceConnection connection, PageLayoutModel usage) {
    super(parent);
    this.connection = connection;
    this.usage = usage;
    // The toolbar comes first; its filter callback reads table only when invoked, after
    // createTable has run.
    createToolbar(this);
    createTable(this);
  }

  private void createTable(Composite parent) {
    DataTableBuilder<Record> builder = new DataTableBuilder<>();
    builder.setEditable(false);
    builder.setName(getClass().getSimpleName());
    builder.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    builder.setRecordsLabel("VF Pages");
    builder.setTitle("VF Pages");
    builder.setFilterListener(filterStr -> toolbar.setLabel(filterStr));
    // Keys here are lowercase, so each column reads the object, name, namespace and description
    // fields under those exact names.
    builder.addColumn("Object", ColumnType.text, 150, record -> record.getString("object"));
    builder.addColumn("Page Layout", ColumnType.text, 150, record -> record.getString("pageLayoutName"));
    builder.addColumn("Name", ColumnType.text, 150, record -> record.getString("name"));
    builder.addColumn("Namespace", ColumnType.text, 100, record -> record.getString("namespace"));
    builder.addColumn("Description", ColumnType.text, 150, record -> record.getString("description"));
    table = new DatatableViewer<>(parent, builder);
    // Rows are set once from the model; new data arrives only when PageLayoutDetails disposes and
    // rebuilds the tabs.
    table.setItems(usage.getPages());
  }

  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    toolbar.onFilter(s -> table.setPatternFilter(s));
    toolbar.build();
    toolbar.layoutWidgets();
  }
}
