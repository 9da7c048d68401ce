/*
 * Dialog that edits a MetadataFilters object. It covers which component sources to include
 * (org-local, packaged apps with an optional namespace list), whether to show -meta.xml files when
 * that option is enabled, and which metadata types to show. createDialogArea builds a two-column
 * grid and then copies the filter values into the controls. Only OK calls saveSettings, which
 * writes the controls back into the same filters object that getFilters returns. Cancel skips that
 * step.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.MetadataTypesSelector;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExplorerMetadataSettingsDialog extends BaseDialog2 {

  private MetadataFilters filters;
  private Text namespacesText;
  private Button metaXmlsButton;
  private Button orgLocalButton;
  private Button packagedAppsButton;
  private MetadataTypesSelector metadataTypesSelector;
  private boolean showMetaXmls;
  private boolean showMetadataTypes;

  public ExplorerMetadataSettingsDialog(
      Shell parent, boolean showMetaXmls, boolean showMetadataTypes, MetadataFilters filters) {
    super(parent, "ExplorerMetadataSettingsDialog", true);
    this.showMetaXmls = showMetaXmls;
    this.showMetadataTypes = showMetadataTypes;
    // A null filters argument is replaced by a new MetadataFilters. Otherwise the caller's
    // instance is the one edited on OK.
    this.filters =
        Dtils.firstNotNull(new MetadataFilters[] {filters, new MetadataFilters()});
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    setTitle("Explorer Metadata Settings");

    Composite container = (Composite) super.createDialogArea(parent);

    Composite composite = new Composite(container, SWT.NONE);
    // Each row takes a left cell and a right cell, so every control or empty Label added below
    // fills exactly one column.
    composite.setLayout(new GridLayout(2, false));
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    //  Metadata Sources
    Label lblNewLabel_1 = new Label(composite, SWT.NONE);
    lblNewLabel_1.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    lblNewLabel_1.setText("Include Components From");

    // Metadata Sources Controls
    Composite composite_1 = new Composite(composite, SWT.NONE);
    composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    composite_1.setLayout(new GridLayout(2, false));

    orgLocalButton = new Button(composite_1, SWT.CHECK);
    orgLocalButton.setText("Org Local");
    // This default is replaced by loadSettings once all controls exist.
    orgLocalButton.setSelection(true);

    // The empty label fills the second column of the inner grid, so the Packaged Apps checkbox and
    // the namespaces text share the next row.
    Label label = new Label(composite_1, SWT.NONE);

    packagedAppsButton = new Button(composite_1, SWT.CHECK);
    packagedAppsButton.setText("Packaged Apps");

    namespacesText = new Text(composite_1, SWT.BORDER);
    namespacesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    // Help Text for above
    Label label_2 = new Label(composite, SWT.NONE);
    // The help text sits in the right column, with label_2 as the empty left cell.
    Label lblNewLabel_2 = new Label(composite, SWT.WRAP);
    lblNewLabel_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    lblNewLabel_2.setText(
        "Specifies type of Metadata files to be included. If both are uncheced, then it will be defaulted to Org Local.\n\nIf Packaged Apps is checked, you can short list which Packaged Apps by listing comma separated list of names. If that list is blank, then all Packaged Apps components will be included.");

    // -meta.xml
    if (showMetaXmls) {

      // The meta-xml rows are built only when showMetaXmls is set. Otherwise metaXmlsButton stays
      // null, which is why loadSettings and saveSettings test the same flag.
      Label label_1 = new Label(composite, SWT.NONE);
      label_1.setText("Show Meta Xmls");

      metaXmlsButton = new Button(composite, SWT.CHECK);

      Label label_3 = new Label(composite, SWT.NONE);
      Label lblNewLabel_3 = new Label(composite, SWT.WRAP);
      lblNewLabel_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      lblNewLabel_3.setText(
          "If checked, then -meta.xml files will be shown. If not shown, you can always right click on a resource and select Open Meta Xml");
    }

    Label lblNewLabel = new Label(composite, SWT.NONE);
    lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
    lblNewLabel.setText("Show Metadata Types");

    // The selector receives the show flag and the currently chosen types from filters.
    metadataTypesSelector =
        new MetadataTypesSelector(composite, showMetadataTypes, filters.getMetadataTypes());

    // Must come after every control is created, since it writes into all of them.
    loadSettings();

    return container;
  }

  private void loadSettings() {
    orgLocalButton.setSelection(filters.isShowOrgLocal());
    packagedAppsButton.setSelection(filters.isShowNamespaced());
    // Namespaces are shown as comma-separated text, and saveSettings parses them back with
    // fromCsv.
    namespacesText.setText(Dtils.toCsv(filters.getNamespaces()));
    if (showMetaXmls) metaXmlsButton.setSelection(filters.isShowMetaXmls());
  }

  private void saveSettings() {

    filters.setNamespaces(Dtils.fromCsv(namespacesText.getText()));
    filters.setShowNamespaced(packagedAppsButton.getSelection());
    filters.setShowOrgLocal(orgLocalButton.getSelection());
    filters.setMetadataTypes(metadataTypesSelector.getSelectedTypes());

    // When no type is selected, the default type list of a new MetadataFilters is stored instead.
    if (filters.getMetadataTypes().isEmpty())
      filters.setMetadataTypes(new MetadataFilters().getMetadataTypes());

    if (showMetaXmls) filters.setShowMetaXmls(metaXmlsButton.getSelection());
  }

  /** Create contents of the button bar. */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected Point getRfeInitialSize() {
    // The dialog opens at 1000 by 800 pixels.
    return new Point(1000, 800);
  }

  public MetadataFilters getFilters() {
    return filters;
  }

  @Override
  protected void okPressed() {
    // Settings are read before super.okPressed closes the dialog and disposes the controls they
    // come from.
    saveSettings();
    super.okPressed();
  }
}
