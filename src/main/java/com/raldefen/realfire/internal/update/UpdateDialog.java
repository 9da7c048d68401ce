/*
 * Shows a dialog where the user pastes update details as JSON. On OK the text is parsed into a
 * CheckVersionResponse, handed to a scheduled RealfireUpdateJob, and the dialog closes. Blank or
 * unparsable text keeps the dialog open with an error message instead.
 */
package com.raldefen.realfire.internal.update;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.ui.Utils;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UpdateDialog extends BaseDialog2 {

  /**
   * Assigned in createDialogArea, so okPressed can only use it after the dialog contents have been
   * built.
   */
  private TextViewerWidget jsonInput;
  public UpdateDialog(Shell parentShell) {
    super(parentShell, UpdateDialog.class.getSimpleName(), true);
  }

  @Override
  protected Point getRfeInitialSize() {
    return new Point(800, 600);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    this.setTitle("Update Realfire (from Config)");
    this.setMessage("Enter the json contents given by the support team below and click Ok");

    Composite composite = (Composite) super.createDialogArea(parent);

    Composite container = new Composite(composite, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    container.setLayout(layout);
    // FILL_BOTH lets the editor container grow with the 800 by 600 dialog.
    GridData gridDataForInputJson = new GridData(GridData.FILL_BOTH);
    container.setLayoutData(gridDataForInputJson);

    jsonInput = new TextViewerWidget(container, false, false, false, EditorLanguage.json);

    return composite;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void okPressed() {
    // Blank input sets an error message and returns before super.okPressed, so the dialog stays
    // open.
    if(Dtils.isBlank(jsonInput.getText())) {
      setErrorMessage("Please enter the json contents given by the support team and try again");
      return;
    }

    CheckVersionResponse updateInfo = null;
    try {
      updateInfo = JsonMapper.INSTANCE.toObject(jsonInput.getText(), CheckVersionResponse.class);
    } catch (Exception e) {
      // Shows the message of the innermost cause of the parse failure rather than that of the
      // outer exception.
      setErrorMessage("Error parsing the json [" + Throwables.getRootCause(e).getMessage() + "]. Please re-enter the contents and try again");
      return;
    }

    // The update runs in its own job; closing the dialog does not wait for it.
    Utils.scheduleJob(new RealfireUpdateJob(updateInfo));

    super.okPressed();
  }
}
