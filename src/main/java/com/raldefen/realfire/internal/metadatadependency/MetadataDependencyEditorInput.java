/*
 * Supplies an editor input that opens a metadata dependency panel for one connection, metadata
 * type and search text. The three values given to the constructor are held and passed unchanged to
 * the panel when its widget is created.
 */
package com.raldefen.realfire.internal.metadatadependency;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataDependencyEditorInput extends WidgetedEditorInput {
  private SalesforceConnection connection;
  private MetadataType metadataType;
  private String searchText;

  public MetadataDependencyEditorInput(SalesforceConnection connection, MetadataType metadataType,
      String searchText) {
    this.connection = connection;
    this.metadataType = metadataType;
    this.searchText = searchText;
  }

  @Override
  public String getName() {
    // The title is a fixed prefix followed by the connection's name.
    return "Metadata Dependency - " + connection.getName();
  }

  @Override
  public Image getImage() {
    return UIResources.getImage("graph-node3.png");
  }

  @Override
  public String getToolTipText() {
    return null;
  }

  @Override
  public Control createWidget(Composite parent) {
    // A new panel is built on each call from the three values held since construction.
    return new MetadataDependencyPanel(parent, connection, metadataType, searchText);
  }

}
