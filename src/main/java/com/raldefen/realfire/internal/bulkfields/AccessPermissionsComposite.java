/*
 * Builds a one-column panel that holds an access-level combo and a profile/permission-set selector
 * in a SubscribedPanel row. BulkCloneDialog calls loadProfiles whenever a non-null target
 * connection is chosen, which fills the selector from that connection's metadata. It reads the
 * chosen level and prosets back through the two getters when the copy starts.
 */
package com.raldefen.realfire.internal.bulkfields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.common.ProsetSelector;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AccessPermissionsComposite extends Composite {

  private OptionCombo accessLevel;
  private ProsetSelector profileSelector;

  public AccessPermissionsComposite(Composite parent, int style) {
    super(parent, style);
    setLayout(Utils.createGridLayout(1, 0, 0));
    setLayoutData(Utils.grabHorizontalGridData());
    
    Composite topComposite = new SubscribedPanel(this, SWT.NONE, 3);
    topComposite.setLayoutData(new GridData(4, 128, true, false, 1, 1));
   
    // BulkCloneDialog compares the text from getAccessLevel against these option keys, ignoring
    // case. no_access skips permission entries, edit grants read and edit, and any other value
    // grants read only.
    accessLevel = new OptionCombo(topComposite, Dtils.mapOf("no_access", "No Access", new String[]{"read", "Read", "edit", "Edit"}), "edit");
    
    Label pl = new Label(topComposite, SWT.NONE);
    pl.setText("Profiles/Permsets");
    
    profileSelector = new ProsetSelector(topComposite);
    profileSelector.setLayoutData(Utils.grabHorizontalGridData());
  }

  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }
  
  
  /**
   * The connection is dereferenced, so it must be non-null.
   */
  public void loadProfiles(SalesforceConnection connection) {
    if(profileSelector != null) {
      profileSelector.setItems(connection.getConnectionMetadata().getProsets());
      // Replaces the selector's items with every proset, then preselects only the system-admin
      // ones from the same list.
      profileSelector.setSelectedItems(connection.getConnectionMetadata().getProsets().stream().filter(p -> p.isSystemAdmin()).collect(Collectors.toList()));
    }
  }
  
  public String getAccessLevel() {
    return accessLevel.getText();
  }

  public List<Proset> getSelectedProfiles() {
    return profileSelector.getSelectedItems();
  }

}
