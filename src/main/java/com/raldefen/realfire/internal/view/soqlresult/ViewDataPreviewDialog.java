/*
 * A dialog for editing the preview SOQL stored per connection and sobject. It opens with the SOQL
 * saved in Preferences for that pair in an sfsql editor, and on OK writes the editor text back to
 * Preferences; Cancel leaves the stored value unchanged.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog2;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ViewDataPreviewDialog extends BaseDialog2 {

	private SalesforceConnection connection;
	private String sobjectName;
	private TextViewerWidget soqlEditor;

	public ViewDataPreviewDialog(Shell shell, SalesforceConnection c, String sobjectName) {
		super(shell, ViewDataPreviewDialog.class.getSimpleName(), true);
		this.connection = c;
		this.sobjectName = sobjectName;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Preview Data Soql for " + sobjectName + " (" + connection.getName() + ")");
		Composite body = (Composite) super.createDialogArea(parent);
		SubscribedComposite panel = new SubscribedComposite(body);
		soqlEditor = new TextViewerWidget(panel);
		String content = Preferences.getViewDataPreviewSoql(connection, sobjectName);
		// With nothing saved, or only blanks, the editor starts with a query for the id and name
		// of the sobject.
		if (Dtils.isBlank(content)) {
			content = "select id, name from " + sobjectName;
		}
		soqlEditor.setContent(EditorLanguage.sfsql, content);

		return body;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Stored exactly as typed, with no validation or blank check.
		Preferences.setViewDataPreviewSoql(connection, sobjectName, soqlEditor.getText());
		super.okPressed();
	}
}
