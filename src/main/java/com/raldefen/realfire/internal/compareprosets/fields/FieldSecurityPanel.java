/*
 * Provides an SWT panel for viewing and editing field read and edit access across chosen profiles
 * and permission sets for chosen objects. The caller supplies these selections through setProsets
 * and setObjects, and init builds the toolbar and an instruction text once. Refresh fetches data
 * in a background job through ProsetSecurityDataService. Then, on the UI thread, it replaces the
 * content with a DatagridView whose providers all wrap one FieldPermissionManager. Filters,
 * searches, access buttons, revert, copy and save all act on that manager and then redraw. While
 * no grid exists, tableViewer is null and most of these actions return early.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.grid.MenuRequest;
import com.raldefen.realfire.internal.common.grid.DatagridConfig;
import com.raldefen.realfire.internal.common.grid.DatagridSelection;
import com.raldefen.realfire.internal.common.grid.DatagridView;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.Initializable;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.compareprosets.FilterMode;
import com.raldefen.realfire.internal.compareprosets.ProsetCopyMenu;
import com.raldefen.realfire.internal.compareprosets.ProsetSecurityDataService;
import com.raldefen.realfire.internal.compareprosets.SourceFilter;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldSecurityPanel extends SubscribedComposite implements Initializable {
  private SalesforceConnection connection;
  private Composite contentArea;
  private FieldRowProvider contentProvider;
  private CellLabelProvider labelProvider;
  private CellHighlighter highlighter;
  private DatagridView tableViewer;
  /**
   * Holds the current data and any pending edits. It is set whenever a fetch completes, even when
   * there is nothing to show, and the status line reads from it.
   */
  private FieldPermissionManager securityModel;
  /**
   * Runs the fetch and save jobs off the UI thread with a progress monitor.
   */
  private Refresher progressRunner = new Refresher();
  private Toolbar toolbar;
  private ProsetSecurityDataService permissionService = new ProsetSecurityDataService();
  private FilterMode filterMode = FilterMode.all;
  private SourceFilter sourceFilter = SourceFilter.both;
  /**
   * Holds the last field search text, which refresh reapplies. The profile/permset search is not
   * stored here; it is read back from its toolbar box when new data arrives.
   */
  private String fieldSearchText;
  private boolean highlightDifferences = true;
  /**
   * Guards init so the UI is built only once, even if init is called again.
   */
  private boolean initialized;
  private List<Proset> selectedProsets = new ArrayList<>();
  private List<SobjectSummary> selectedObjects = new ArrayList<>();

  /**
   * A non-blank sobjectName pre-selects that object, and its summary is looked up through the
   * connection at once.
   */
  public FieldSecurityPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
    super(parent, SWT.NONE);
    this.connection = connection;
    if (Dtils.isNotBlank(sobjectName)) {
      selectedObjects.add(connection.getSobjectSummary(sobjectName));
    }
  }

  @Override
  public void init() {
    if (!initialized) {
      buildUi();
      layout();
      initialized = true;
    }
  }

  private void buildUi() {
    createToolbar(this);
    contentArea = new SubscribedPanel(this, SWT.NONE);
    addInstructions();
    updateStatus();
  }

  private void addInstructions() {
    new CodeEditor(contentArea, true, true, false).setText("Click Refresh to fetch current assignments for selected objects. Once fetched, "
        + "you can make assignment changes and click Save to persist changes to Salesforce.");
  }

  /**
   * Each check item reflects the current setting when the menu opens and only sets its mode before
   * refreshing. The two search boxes are registered under the keys entities and prosets, which
   * showFieldSecurity reads back.
   */
  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    toolbar.addRefreshAction(() -> fetchDetails());
    toolbar.addSeparator();
    toolbar.addMenuButton("Filter", "icons2/filter.png;icons2/filter_dark.png", menu -> {
      menu.addCheckItem("All", filterMode == FilterMode.all, checked -> setFilterMode(FilterMode.all));
      menu.addCheckItem("Modified", filterMode == FilterMode.modified, checked -> setFilterMode(FilterMode.modified));
      menu.addCheckItem("Differences", filterMode == FilterMode.difference, checked -> setFilterMode(FilterMode.difference));
      menu.addCheckItem("Same", filterMode == FilterMode.same, checked -> setFilterMode(FilterMode.same));
      menu.addCheckItem("Errors", filterMode == FilterMode.error, checked -> setFilterMode(FilterMode.error));
      menu.addCheckItem("No Access", filterMode == FilterMode.noaccess, checked -> setFilterMode(FilterMode.noaccess));
      menu.addCheckItem("Any Access", filterMode == FilterMode.anyaccess, checked -> setFilterMode(FilterMode.anyaccess));
      menu.addCheckItem("Read Access", filterMode == FilterMode.read, checked -> setFilterMode(FilterMode.read));
      menu.addCheckItem("Edit Access", filterMode == FilterMode.edit, checked -> setFilterMode(FilterMode.edit));
      menu.addCheckItem("Any Not Applicable", filterMode == FilterMode.not_applicable, checked -> setFilterMode(FilterMode.not_applicable));
      menu.addSeparator();
      menu.addCheckItem("Both", sourceFilter.isBoth(), checked -> setSourceFilter(SourceFilter.both));
      menu.addCheckItem("From Org Local", sourceFilter.isOrgLocal(), checked -> setSourceFilter(SourceFilter.org_local));
      menu.addCheckItem("From Packaged Apps", sourceFilter.isPackaged(), checked -> setSourceFilter(SourceFilter.packaged));
      menu.addSeparator();
      menu.addCheckItem("Higilight Differences", highlightDifferences, checked -> setHighlightDifferences(checked));
    });
    toolbar.addSearchBox("entities", "Search Fields", "Search Fields", text -> setFieldSearch(text));
    toolbar.addSearchBox("prosets", "Search Profiles/Permsets", "Search Profiles/Permsets", text -> setProsetSearch(text));
    toolbar.addSeparator();
    toolbar.addButton("access_none4.png", "Revoke all access", () -> grantAccess(FieldAccessType.none));
    toolbar.addButton("access_read.png", "Grant Read access", () -> grantAccess(FieldAccessType.read));
    toolbar.addButton("access_update.png", "Grant Edit access", () -> grantAccess(FieldAccessType.edit));
    toolbar.addRevertItemWithText(null, "Revert selected changes", () -> revertChanges());
    toolbar.addSeparator();
    toolbar.addSaveItem(() -> saveChanges());
    toolbar.addSeparator();
    toolbar.finish();
  }

  private void setHighlightDifferences(boolean highlight) {
    highlightDifferences = highlight;
    // nothing to redraw until details have been fetched
    if (tableViewer == null) {
      return;
    }
    highlighter.setHighlight(highlight);
    tableViewer.redrawGrid();
  }

  /**
   * Passes the text to the manager's setFilter without keeping it here; a later fetch takes it
   * from the toolbar box instead.
   */
  public void setProsetSearch(String prosetSearch) {
    if (tableViewer == null) {
      return;
    }
    securityModel.setFilter(prosetSearch);
    tableViewer.refreshGrid();
    updateStatus();
  }

  public void setFieldSearch(String fieldSearch) {
    fieldSearchText = fieldSearch;
    refresh();
  }

  private void setSourceFilter(SourceFilter filter) {
    sourceFilter = filter;
    refresh();
  }

  private void setFilterMode(FilterMode mode) {
    filterMode = mode;
    refresh();
  }

  /**
   * Reapplies access mode, source and field search together, so changing any one of them keeps the
   * other two.
   */
  public void refresh() {
    if (tableViewer == null) {
      return;
    }
    securityModel.applyFilter(filterMode, sourceFilter, fieldSearchText);
    tableViewer.refreshGrid();
    updateStatus();
  }

  /**
   * Will not fetch without both selections, and asks before discarding unsaved edits. The manager
   * is built inside the background job. The UI is touched only through Utils.asyncExec, after
   * checking that the content area still exists, because the panel may be closed while the job
   * runs.
   */
  private void fetchDetails() {
    if (selectedProsets.isEmpty()) {
      toolbar.showWarning("Please select one or more Profiles/Permsets and try again");
      return;
    }

    if (selectedObjects.isEmpty()) {
      toolbar.showWarning("Please select one or more objects to fetch Field Security details");
      return;
    }

    if (securityModel != null && securityModel.hasChanges()) {
      if (!Utils.askQuestion("Changes Pending",
          "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
        return;
      }
    }
    toolbar.setStatus("Fetching details...");
    progressRunner.run(this, "Fetching Field Security Details...", monitor -> {
      try {
        FieldPermissionManager permissions = new FieldPermissionManager(
            permissionService.fetchFieldSecurity(selectedProsets, Dtils.mapValues(selectedObjects, summary -> summary.getName()), monitor));
        if (Utils.isDisposed(contentArea)) {
          return;
        }

        // Whatever content is there, the instructions or an earlier grid, is disposed before the
        // new content is added.
        Utils.asyncExec(() -> {
          Utils.disposeChildren(contentArea);
          showFieldSecurity(permissions);
          updateStatus();
          contentArea.layout();
        });
      } catch (Exception ex) {
        if (Utils.isDisposed(contentArea)) {
          return;
        }

        Utils.asyncExec(() -> {
          toolbar.setStatus("Error: " + ex.getMessage());
          Utils.disposeChildren(contentArea);
          // Clearing the grid reference returns the panel to its no-data state, so access, save
          // and filter actions do nothing until the next successful fetch.
          tableViewer = null;
          contentArea.layout();
          Utils.handleError(ex);
        });
      }
    });
  }

  /**
   * Before any fetch the status is a selection count such as "3 objects selected"; afterwards it
   * is the manager's summary. Calls made before the toolbar exists are ignored.
   */
  private void updateStatus() {
    if (toolbar == null) {
      return;
    }

    if (securityModel != null) {
      toolbar.setStatus(securityModel.getSummary());
    } else {
      toolbar.setStatus(selectedObjects.size() + " objects selected");
    }
  }

  /**
   * The manager is kept even when no field is visible, so hasChanges and the status still use it
   * while tableViewer stays null and no grid is shown.
   */
  private void showFieldSecurity(FieldPermissionManager permissions) {
    securityModel = permissions;
    tableViewer = null;
    if (permissions.getVisibleFields().isEmpty()) {
      new MessagePanel(contentArea, "There are no Fields in this object, which can be security managed. "
          + "Please add new Fields and then try again or select objects which have security managable fields.");
      return;
    }

    // The current filter settings and the text of both search boxes are applied before the grid is
    // built, so new data opens with the view the user already had.
    permissions.applyFilter(filterMode, sourceFilter, toolbar.getTextByKey("entities"));
    permissions.setFilter(toolbar.getTextByKey("prosets"));
    updateStatus();

    contentProvider = new FieldRowProvider(permissions);
    highlighter = new CellHighlighter(permissions);
    labelProvider = new CellLabelProvider(permissions);
    highlighter.setHighlight(highlightDifferences);

    // All three providers wrap the same manager, so edits made through it appear after a redraw.
    DatagridConfig config = new DatagridConfig().setAlignmentProvider(contentProvider)
        .setRowDataProvider(labelProvider)
        .setTextProvider(highlighter)
        .setHeaderHeight(60)
        .setRowHeight(30)
        .setSortable(false)
        .setEnabled(false)
        .setNullDisplay("")
        .setTitle("Field")
        .setMenuPopulator(menuRequest -> buildRowMenu(menuRequest));

    tableViewer = new DatagridView(contentArea, config);
  }

  /**
   * Copy Access is offered only when exactly one column is selected and more than one
   * profile/permset is loaded. For example, with one of three columns selected it appears, but
   * with two columns selected it does not.
   */
  private void buildRowMenu(MenuRequest request) {
    DatagridSelection selection = tableViewer.getSelection();
    if (!selection.hasSelection()) {
      return;
    }

    MenuBuilder menu = request.getMenu();
    if (selection.getSelectedColumns().size() == 1 && securityModel.getProsets().size() > 1) {
      menu.addConfiguredMenu("Copy Access", null, submenu -> {
        submenu.addItem("To other Profiles/Permsets", () -> copyToOtherProsets());
        submenu.addItem("To selected Profiles/Permsets", () -> copyToSelectedProsets());
      });
    }

    menu.addConfiguredMenu("Open Salesforce UI", null, submenu -> {
      submenu.addItem("Profile/Permset View Page", () -> {
        for (Integer column : selection.getSelectedColumns()) {
          Proset proset = securityModel.getProset(column);
          // Profiles and permission sets open with a different s parameter on their Salesforce
          // page.
          if (proset.isProfile()) {
            proset.getConnection().openUrl(proset.getId() + "?s=ObjectsAndTabs");
          } else {
            proset.getConnection().openUrl(proset.getId() + "?s=EntityPermissions");
          }
        }

      });
    });

    // Errors are shown for the cell that was clicked, not for the whole selection.
    if (securityModel.hasErrorsAt(request.getRow(), request.getColumn())) {
      menu.addAction(Utils.createAction("View Errors",
          () -> Utils.showError("Save Errors", securityModel.getErrors(request.getRow(), request.getColumn()).toString())));
    }
  }

  /**
   * The first selected column is the source, and the user picks targets from all loaded
   * profiles/permsets. An empty choice changes nothing.
   */
  private void copyToSelectedProsets() {
    DatagridSelection selection = tableViewer.getSelection();
    Proset proset = securityModel.getProset(selection.getSelectedColumns().get(0));
    List targets = ProsetCopyMenu.chooseCopyTargets(proset, securityModel.getProsets());
    if (!targets.isEmpty()) {
      securityModel.copyAccess(selection.getSelectedRows(), proset, targets);
      tableViewer.redrawGrid();
    }
  }

  /**
   * Copies the first selected column's access for the selected rows through the manager's
   * copyAccessToOthers.
   */
  private void copyToOtherProsets() {
    DatagridSelection selection = tableViewer.getSelection();
    securityModel.copyAccessToOthers(selection.getSelectedColumns().get(0), selection.getSelectedRows());
    tableViewer.redrawGrid();
  }

  /**
   * Applies the access type to each selected cell by pairing every selected column with every
   * selected row; 2 columns and 3 rows give 6 setAccess calls.
   */
  private void grantAccess(FieldAccessType accessType) {
    if (tableViewer == null) {
      return;
    }

    DatagridSelection selection = tableViewer.getSelection();
    for (int profileIndex = 0; profileIndex < selection.getSelectedColumns().size(); profileIndex++) {
      for (int fieldIndex = 0; fieldIndex < selection.getSelectedRows().size(); fieldIndex++) {
        securityModel.setAccess(selection.getSelectedColumns().get(profileIndex),
            selection.getSelectedRows().get(fieldIndex), accessType);
      }
    }
    tableViewer.redrawGrid();
  }

  /**
   * Resets each selected column and row pair through the manager's resetPermission, then redraws.
   */
  public void revertChanges() {
    if (Utils.isDisposed(tableViewer)) {
      return;
    }
    DatagridSelection selection = tableViewer.getSelection();
    for (int profileIndex = 0; profileIndex < selection.getSelectedColumns().size(); profileIndex++) {
      for (int fieldIndex = 0; fieldIndex < selection.getSelectedRows().size(); fieldIndex++) {
        securityModel.resetPermission(selection.getSelectedColumns().get(profileIndex),
            selection.getSelectedRows().get(fieldIndex));
      }
    }
    tableViewer.redrawGrid();
  }

  /**
   * Collects the changed permissions on the UI thread before the job starts. Old errors are
   * cleared first so that only this save's failures are flagged. commitChanges runs after the
   * service call, and the grid refresh and the error notice are sent back to the UI thread.
   */
  public void saveChanges() {
    if (tableViewer == null) {
      return;
    }

    List changes = securityModel.getChangedPermissions();
    // An empty change list is reported with a message, and nothing is sent.
    if (changes.isEmpty()) {
      Utils.showError("No Changes", "No permission changes have been made!");
      return;
    }

    if (!Utils.askQuestion("Save Changes", "Are you sure you want to save " + changes.size() + " assignment changes to Salesforce?")) {
      return;
    }

    progressRunner.run(this, "Saving Changes...", monitor -> {
      monitor.beginTask("Saving assignment changes...", -1);
      try {
        securityModel.clearAllErrors();
        permissionService.saveFieldSecurity(changes, monitor);
        securityModel.commitChanges();

        Utils.asyncExec(() -> {
          tableViewer.refreshGrid();
          if (securityModel.hasAnyError()) {
            Utils.showError("Error Saving Changes",
                "There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
          }
        });
      } catch (Exception ex) {
        // Failures from the service or from commitChanges are reported here, and the grid is not
        // refreshed in that case.
        Utils.handleError(ex);
      }
    });
  }

  /**
   * Replaces the list this panel holds; the new selection takes effect on the next Refresh.
   */
  public void setProsets(List<Proset> prosets) {
    this.selectedProsets = prosets;
    updateStatus();
  }

  /**
   * The object count shown in the status line changes here only while no data has been fetched.
   */
  public void setObjects(List<SobjectSummary> objects) {
    this.selectedObjects = objects;
    updateStatus();
  }
}
