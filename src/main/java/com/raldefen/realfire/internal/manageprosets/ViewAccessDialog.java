/*
 * Dialog that lists, for every profile and permission set in the org, the access granted to the
 * named objects or fields. createDialogArea builds a toolbar and a read-only table and then starts
 * loading. The query runs in the background through Refresher, and the results or error are handed
 * back on the UI thread. Only the Object and Field resource types are supported. fieldNames holds
 * object API names for Object and qualified "Object.Field" names for Field.
 */
package com.raldefen.realfire.internal.manageprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.datatable.DataTableBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.table.DataTableWidget;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.manageprosets.model.ProsetAccess;
import com.raldefen.realfire.internal.manageprosets.model.ProsetResourceType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the access for given resource names
 */
public class ViewAccessDialog extends BaseDialog2 {

  private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.editor.objecteditor.ViewFieldAccessDialog");

  private Toolbar toolbar;
  private Refresher refresher = new Refresher();
  private Composite contentArea;
  private DataTableWidget<ProsetAccess> accessTable;
  private List<String> fieldNames;
  private SalesforceConnection connection;
  private ProsetResourceType resourceType;

  public ViewAccessDialog(Shell shell, SalesforceConnection connection, ProsetResourceType resourceType, List<String> fieldNames) {
    super(shell, ViewAccessDialog.class.getSimpleName(), true, true);
    this.connection = connection;
    this.resourceType = resourceType;
    this.fieldNames = fieldNames;
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Title lists all requested names, for example "Access for Account, Contact".
    setTitle("Access for " + Dtils.toSpacedCsv(fieldNames));
    Composite area = (Composite) super.createDialogArea(parent);
    contentArea = new SubscribedComposite(area);

    // The toolbar must exist first, because the table's status consumer writes to it. The
    // toolbar's filter lambda reads accessTable only when it runs, after the table has been
    // created.
    createToolbar();
    createAccessTable();
    loadAccess();
    return area;
  }

  private void createAccessTable() {
    DataTableBuilder<ProsetAccess> tb = new DataTableBuilder<>();
    tb.setName(getClass().getCanonicalName());
    tb.setEditable(false);
    tb.setStatusConsumer(f -> toolbar.setStatus(f));
    tb.setRecordsLabel("Resources");
    tb.addColumn("Resource", ColumnType.text, 200, a -> a.resourceName);
    tb.addColumn("Profile/Permset", ColumnType.text, 300, a -> a.name);
    tb.addColumn("Type", ColumnType.text, 75, a -> a.type);
    tb.addColumn("Access", ColumnType.text, 400, a -> a.access);
    accessTable = new DataTableWidget<>(contentArea, tb);
  }

  private void createToolbar() {
    toolbar = new Toolbar(contentArea);
    toolbar.addRefreshAction(() -> loadAccess());
    toolbar.onFilter(f -> accessTable.applyFilter(f));
    toolbar.build();
  }

  private void loadAccess() {
    // Every exception, including the BusinessException for unsupported types, is logged and shown
    // in the toolbar instead of propagating.
    refresher.run(contentArea, "Fetching Access...", monitor -> {
      try {
        List<ProsetAccess> items = fetchAccess(monitor);
        // Widget updates must run on the UI thread, so results are handed over from the background
        // job.
        Utils.runInUiThread(() -> accessTable.setItems(items));
      } catch (Exception e) {
        LOG.error("Error getting field acccess", e);
        Utils.runInUiThread(() -> toolbar.showError(e.getMessage()));
      }

    });
  }

  private List<ProsetAccess> fetchAccess(IProgressMonitor monitor) {
    switch (resourceType) {
      case Object: return queryObjectAccess(monitor);
      case Field: return queryFieldAccess(monitor);
      default: throw new BusinessException("View Access is not implemented for " + resourceType);
    }
  }

  private List<ProsetAccess> queryObjectAccess(IProgressMonitor monitor) {
    // Filters only by object name, so rows come from every permission set, including those owned
    // by profiles.
    String query = "select PermissionsCreate, PermissionsDelete, PermissionsModifyAllRecords,"
        + " PermissionsEdit, Id, ParentId, PermissionsViewAllRecords,"
        + " PermissionsRead, SobjectType,"
        + "Parent.Name, Parent.IsOwnedByProfile, Parent.Profile.Name"
        + " from ObjectPermissions where SobjectType in " + Dtils.joinAsInClause(fieldNames);

    List<ProsetAccess> accessList = connection.queryAllRows(query, monitor).getRecords().stream().map(record -> {
      ProsetAccess access = ProsetAccessMapper.toProsetAccess(record);
      // Profile-owned permission sets are shown under the profile's name with type "Profile"; all
      // others use their own name and "Permset".
      if (record.getBoolean("Parent.IsOwnedByProfile")) {
        access.name = record.getString("Parent.Profile.Name");
        access.type = "Profile";
      } else {
        access.name = record.getString("Parent.Name");
        access.type = "Permset";
      }

      return access;
    }).filter(Objects::nonNull)
        .collect(Collectors.toList());

    return accessList;
  }

  private List<ProsetAccess> queryFieldAccess(IProgressMonitor monitor) {
    // The filter compares against qualified names, so entries must look like "Account.Name", not
    // "Name".
    String query = "select PermissionsEdit, Field, Id, ParentId, "
        + "Parent.Name, Parent.IsOwnedByProfile, Parent.Profile.Name, "
        + "PermissionsRead, SobjectType from FieldPermissions where field in " + Dtils.joinAsInClause(fieldNames);

    return connection.queryAllRows(query, monitor).getRecords().stream().map(record -> {
      ProsetAccess access = new ProsetAccess();
      if (record.getBoolean("Parent.IsOwnedByProfile")) {
        access.name = record.getString("Parent.Profile.Name");
        access.type = "Profile";
      } else {
        access.name = record.getString("Parent.Name");
        access.type = "Permset";
      }

      access.accesId = record.getId();
      access.resourceType = "Field";
      // Displays "Account.Name" as "Name" and keeps "Account" in parent.
      access.resourceName = StringUtils.substringAfter(record.getString("Field"), ".");
      access.parent = record.getString("SobjectType");
      access.access = record.getBoolean("PermissionsEdit") ? "Edit"
          : record.getBoolean("PermissionsRead") ? "Read" : "";
      return access;
    }).filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Only a Close button is added; it uses the OK id and is the default button.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
  }
}
