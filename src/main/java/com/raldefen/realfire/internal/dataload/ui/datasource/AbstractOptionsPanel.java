/*
 * Base composite for the option panels in this package. Each subclass builds its widgets over a
 * shared PropertiesBase, writes them back in save, and reports problems through isValid and
 * validateInputs.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.PropertiesBase;
import com.raldefen.realfire.internal.common.StatusMessage;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractOptionsPanel extends Composite {

  protected PropertiesBase<?> properties;

  protected Consumer<StatusMessage> errorConsumer;

  protected Runnable changeCallback;

  public AbstractOptionsPanel(Composite parent, PropertiesBase<?> properties, Runnable changeCallback,
      Consumer<StatusMessage> errorConsumer) {
    super(parent, SWT.NONE);
    this.properties = properties;
    this.changeCallback = changeCallback;
    this.errorConsumer = errorConsumer;
    // Fills both directions of the parent's grid cell; a subclass may replace this, as
    // GsheetSettingsPanel does.
    setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
  }

  protected abstract void save();

  public abstract boolean isValid();

  /**
   * Left empty so that SWT allows this widget class to be subclassed.
   */
  protected void checkSubclass() {
  };

  /**
   * The default accepts everything and ignores the consumer; GsheetOptionsPanel overrides it to
   * require a sheet name.
   */
  public boolean validateInputs(Consumer<StatusMessage> consumer) {
    return true;
  }
}
