/*
 * Base class for option dialogs that edit a shared PropertiesBase. It passes the parent shell and
 * a dialog settings name to BaseDialog2, and keeps the properties for its subclasses.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.BaseDialog2;

import org.eclipse.swt.widgets.Shell;

public abstract class AbstractOptionsDialog extends BaseDialog2 {

  protected PropertiesBase<?> properties;

  public AbstractOptionsDialog(Shell parentShell, String dialogSettingsFile, PropertiesBase<?> properties) {
    super(parentShell, dialogSettingsFile, false);
    this.properties = properties;
  }

}
