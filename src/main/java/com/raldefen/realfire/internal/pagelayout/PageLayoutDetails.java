/*
 * Panel that lets the user pick one or more layoutable data objects and shows their page layout
 * details in five tabs. Objects picked in the toolbar, or names passed to the constructor, go
 * through setObjects, which updates the title and toolbar label and then calls refresh. refresh
 * clears the content area, loads a PageLayoutModel with a progress display, and builds the tabs on
 * the UI thread. Every tab shares that one loaded model. Without the Enterprise edition only a
 * message is shown.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CodeEditor;
import com.raldefen.realfire.internal.common.widgets.MessagePanel;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TabFolderPanel;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutDetails extends SubscribedPanel {

  private SalesforceConnection connection;
  private Toolbar toolbar;
  /**
   * Loader taken from its static instance rather than created per panel.
   */
  private PageLayoutLoader loaderState = PageLayoutLoader.instance;
  private TabFolderPanel tabs;
  private Composite content;
  private PageLayoutModel usage;
  private Consumer<String> titleSetter;

  private List<String> objectNames;
  private List<SobjectSummary> objects;

  public PageLayoutDetails(Composite parent, SalesforceConnection conn, List<String> objectNames, Consumer<String> titleSetter) {
    super(parent);
    this.connection = conn;
    // Null names become an empty list, so the later isEmpty checks need no null test.
    this.objectNames = Utils.nonNullList(objectNames);
    this.titleSetter = titleSetter;

    // Returning here means the toolbar and content area are never built for this panel.
    if (! LicenseFeatures.INSTANCE.isEnterprise()) {
      new MessagePanel(this, "Page Layout Details feature is available in Enterprise edition");
      return;
    }

    createToolbar(this);
    content = new SubscribedPanel(this);

    if (! this.objectNames.isEmpty()) {
      // Each name is resolved to its summary on this connection before the shared setObjects path
      // runs, which starts the first load.
      setObjects(Dtils.mapValues(this.objectNames, n -> conn.getSobjectSummary(n)));
    } else {
      // With no names given, a hint is placed in the content area instead of loading anything.
      CodeEditor ce = new CodeEditor(content, true, true, false);
      ce.setText("Select one or more Objects to fetch Page Layout details");
    }
  }

  /**
   * Each tab gets the same usage model, so this must run only after refresh has assigned it.
   */
  private void createTabs(Composite parent) {
    tabs = new TabFolderPanel(parent);
    tabs.addTab("Fields", "field_standard.gif", new FieldsPanel(tabs, connection, usage));
    tabs.addTab("Custom Buttons", "lsite_obj.gif", new CustomButtonsPanel(tabs, connection, usage));
    tabs.addTab("Standard Button Exclusions", "lsite_obj.gif", new StandardButtonExclusions(tabs, connection, usage));
    tabs.addTab("VF Pages", "arraypartition_obj.gif", new VfPagesTab(tabs, connection, usage));
    tabs.addTab("Related Lists", "icons2/subtypes.png;icons2/subtypes_dark.png", new RelatedListsPanel(tabs, connection, usage));
    tabs.selectTab("Fields");
  }

  private void createToolbar(Composite parent) {
    toolbar = new Toolbar(parent);
    addObjectPicker();
    toolbar.addRefreshAction(this::refresh);
    toolbar.build();
    toolbar.layoutWidgets();
  }

  private void addObjectPicker() {
    ObjectPickerOptions options = new ObjectPickerOptions();
    options.setMultiSelect(true);
    options.setFilter(os -> os.isLayoutable() && os.isDataObject());
    toolbar.addObjectPicker(
        () -> connection,
        options,
        () -> objects,
        this::setObjects);
  }

  /**
   * Called by the picker and by the constructor. Keeps objects and objectNames in step, sets the
   * title ("Page Layout Details - <summary> - <connection name>") and the toolbar label, then
   * reloads.
   */
  private void setObjects(List<SobjectSummary> objects) {
    this.objects = objects;
    this.objectNames = Dtils.mapValues(objects, SobjectSummary::getName);
    String label = Utils.summarizeList(Dtils.mapValues(this.objects, SobjectSummary::getName), "objects");
    titleSetter.accept("Page Layout Details - " + label + " - " + connection.getName());
    toolbar.setLabel(new StringBuilder("Showing Page Layout Details of ")
                    .append(label)
                    .toString());
    refresh();
  }

  private void showTabs() {
    createTabs(content);
  }

  private void refresh() {
    // With nothing selected, only a hint is shown and the current content is left in place.
    if (objectNames.isEmpty()) {
      toolbar.showHint("Please select one or more Objects and try again.");
      return;
    }

    // Old tabs are disposed before the load starts, so the area is empty while progress shows.
    Utils.disposeChildren(content);
    Utils.runWithProgressOnComposite(content, "Refreshing Page Layouts Usage...", monitor -> {
      // The result is stored first so that showTabs, posted to the UI thread next, builds the tabs
      // from it.
      usage = loaderState.loadPageLayouts(connection, objectNames, monitor);
      Utils.runInUiThread(this::showTabs);
    });

  }
}
